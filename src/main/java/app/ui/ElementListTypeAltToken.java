/*
 * Gson type token that keeps the generic type of an Address list.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.model.Address;

public final class ElementListTypeAltToken extends TypeToken<List<? extends Address>> {
    public ElementListTypeAltToken() {
    }
}
