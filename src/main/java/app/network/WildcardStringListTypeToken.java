/*
 * Gson TypeToken that holds List<? extends String> as the generic target type.
 */
package app.network;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class WildcardStringListTypeToken extends TypeToken<List<? extends String>> {
    public WildcardStringListTypeToken() {
        super();
    }
}
