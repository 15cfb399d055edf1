/*
 * Gson type token for a list of strings, decoded in FileOpenerFragment.onCreate.
 */
package app.picker;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StringListTypeToken extends TypeToken<List<? extends String>> {}
