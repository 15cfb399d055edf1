/*
 * Captures the generic type List<Integer> at runtime for Gson deserialization.
 */
package app.callbacks2;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class IntegerListTypeToken extends TypeToken<List<Integer>> {}
