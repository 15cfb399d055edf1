/*
 * Captures List<String> so Gson keeps the element type when deserializing.
 */
package app.ui2;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class NameListTypeToken extends TypeToken<List<String>> {
}
