/*
 * Gson TypeToken that captures List<? extends String> for cached string lists.
 */
package app.network;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class WildcardStringListCacheTypeToken extends TypeToken<List<? extends String>> {
    public WildcardStringListCacheTypeToken() {
        super();
    }
}
