/*
 * Gson type token describing a single PrintOrder value.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

import app.model.PrintOrder;

public final class OrderPriceTypeToken extends TypeToken<PrintOrder> {
    public OrderPriceTypeToken() {
    }
}
