/*
 * Captures List<String> so Gson keeps the element type that erasure drops.
 */
package app.model;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StringListTypeToken2 extends TypeToken<List<String>> {
}
