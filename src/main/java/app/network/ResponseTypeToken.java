/*
 * Gson TypeToken that captures OnDownload as the target type for deserialization.
 */
package app.network;

import com.dorderio.app.network.OnDownload;
import com.google.gson.reflect.TypeToken;

public final class ResponseTypeToken extends TypeToken<OnDownload> {
    public ResponseTypeToken() {
        super();
    }
}
