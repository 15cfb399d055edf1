/*
 * Captures the generic type Set of String so Gson can deserialize string sets.
 */
package app.dialogs;

import com.google.gson.reflect.TypeToken;

import java.util.Set;

public final class StringSetTypeToken extends TypeToken<Set<? extends String>> {}
