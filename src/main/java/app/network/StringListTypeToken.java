/*
 * Gson TypeToken that holds the List<String> type, which erasure would otherwise lose.
 */
package app.network;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StringListTypeToken extends TypeToken<List<String>> {
    public StringListTypeToken() {
        super();
    }
}
