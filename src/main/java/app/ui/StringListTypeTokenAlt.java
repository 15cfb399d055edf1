/*
 * Gson type token that also captures List<String> for generic deserialization.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StringListTypeTokenAlt extends TypeToken<List<String>> {
}
