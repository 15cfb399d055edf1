/*
 * Gson type token keeping the generic type Set of String.
 */
package app.callbacks2;

import com.google.gson.reflect.TypeToken;

import java.util.Set;

public final class StringSetTypeToken extends TypeToken<Set<? extends String>> {
}
