/*
 * Gson type token that keeps the element type of a ShippingMethod list for deserialization.
 */
package app.ui;

import com.dorderio.app.model.ShippingMethod;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ShippingMethodListTypeToken extends TypeToken<List<? extends ShippingMethod>> {
    public ShippingMethodListTypeToken() {
    }
}
