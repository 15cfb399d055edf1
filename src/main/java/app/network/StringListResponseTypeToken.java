/*
 * Gson TypeToken that captures List<String> for reading a string list response.
 */
package app.network;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StringListResponseTypeToken extends TypeToken<List<String>> {
    public StringListResponseTypeToken() {
        super();
    }
}
