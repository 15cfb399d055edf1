/*
 * Gson type token that captures List<? extends Design> as a runtime Type for parsing.
 */
package app.ui2;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.model.Design;

public final class TemplateListTypeToken extends TypeToken<List<? extends Design>> {
}
