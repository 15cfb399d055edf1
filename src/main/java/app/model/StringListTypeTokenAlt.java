/*
 * Captures List<String> as a Gson TypeToken so its generic type survives erasure.
 */
package app.model;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StringListTypeTokenAlt extends TypeToken<List<String>> {
}
