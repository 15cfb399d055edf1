/*
 * Gson type token describing a single Address object.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

import app.model.Address;

public final class ElementTypeToken extends TypeToken<Address> {
    public ElementTypeToken() {
    }
}
