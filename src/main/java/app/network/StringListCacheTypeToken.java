/*
 * Gson TypeToken that carries the generic type List<String> for conversion.
 */
package app.network;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StringListCacheTypeToken extends TypeToken<List<String>> {
    public StringListCacheTypeToken() {
        super();
    }
}
