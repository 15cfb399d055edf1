/*
 * Gson TypeToken that captures Collection<? extends String>, so JSON can be read as that generic
 * type.
 */
package app.network;

import com.google.gson.reflect.TypeToken;

import java.util.Collection;

public final class StringCollectionTypeToken extends TypeToken<Collection<? extends String>> {
    public StringCollectionTypeToken() {
        super();
    }
}
