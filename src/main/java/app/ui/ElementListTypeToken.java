/*
 * Gson type token for a list of Address values, kept past type erasure.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.model.Address;

public final class ElementListTypeToken extends TypeToken<List<? extends Address>> {
    public ElementListTypeToken() {
    }
}
