/*
 * Gson TypeToken that captures List<? extends String> for a string list response.
 */
package app.network;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class WildcardStringListResponseTypeToken extends TypeToken<List<? extends String>> {
    public WildcardStringListResponseTypeToken() {
        super();
    }
}
