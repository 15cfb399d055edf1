/*
 * Gson type token for a plain Object with no generic arguments.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

public final class ObjectTypeToken extends TypeToken<Object> {
    public ObjectTypeToken() {
    }
}
