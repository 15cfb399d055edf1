/*
 * Gson type token that captures Set<? extends String> for generic deserialization.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

import java.util.Set;

public final class StringSetTypeToken extends TypeToken<Set<? extends String>> {
}
