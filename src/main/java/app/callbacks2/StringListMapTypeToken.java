/*
 * Captures Map<String, ? extends List<String>> at runtime for Gson deserialization.
 */
package app.callbacks2;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

public final class StringListMapTypeToken extends TypeToken<Map<String, ? extends List<String>>> {}
