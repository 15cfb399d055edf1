/*
 * Gson TypeToken that captures List<? extends String> for reading a JSON array.
 */
package app.network;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class WildcardStringListJsonTypeToken extends TypeToken<List<? extends String>> {
    public WildcardStringListJsonTypeToken() {
        super();
    }
}
