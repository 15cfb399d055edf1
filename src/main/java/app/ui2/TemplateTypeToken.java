/*
 * Gson type token that captures Design as a runtime Type for parsing.
 */
package app.ui2;

import com.google.gson.reflect.TypeToken;

import app.model.Design;

public final class TemplateTypeToken extends TypeToken<Design> {
}
