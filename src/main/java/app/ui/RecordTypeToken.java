/*
 * Gson type token describing a single Design value.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

import app.model.Design;

public final class RecordTypeToken extends TypeToken<Design> {
    public RecordTypeToken() {
    }
}
