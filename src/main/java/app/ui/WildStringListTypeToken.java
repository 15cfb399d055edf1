/*
 * Gson type token that captures List<? extends String> for generic deserialization.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class WildStringListTypeToken extends TypeToken<List<? extends String>> {
}
