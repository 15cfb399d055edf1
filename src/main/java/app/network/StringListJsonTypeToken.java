/*
 * Gson TypeToken that supplies List<String> as the generic target type.
 */
package app.network;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StringListJsonTypeToken extends TypeToken<List<String>> {
    public StringListJsonTypeToken() {
        super();
    }
}
