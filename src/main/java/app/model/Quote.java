/*
 * Holds a price quote with a promise uid, a currency code, and product and shipping prices, all
 * starting as null. getCurrency and getCurrencyCode return the code uppercased, while equals,
 * hashCode and toString use the raw stored values.
 */
package app.model;

import com.dorderio.core.util.HelpersKt;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class Quote {

    @SerializedName("promise_uid")
    private final String promiseUid = null;

    @SerializedName("currency")
    private final String currency = null;

    @SerializedName("product_price")
    private final Double productPrice = null;

    @SerializedName("shipping_price")
    private final Double shippingPrice = null;

    public final String getCurrencyCode() {
        final String currency = this.currency;
        // A null currency stays null rather than being uppercased.
        return currency != null ? HelpersKt.upperCase(currency) : null;
    }

    public final String getCurrency() {
        return getCurrencyCode();
    }

    public final Double getProductPrice() {
        return productPrice;
    }

    public final Double getShippingPrice() {
        return shippingPrice;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof Quote))
            return false;

        final Quote quote = (Quote)other;

        if (!Objects.equals(promiseUid, quote.promiseUid))
            return false;

        // This compares the raw code, so quotes holding usd and USD differ even though
        // getCurrencyCode returns USD for both.
        if (!Objects.equals(currency, quote.currency))
            return false;

        if (!Objects.equals(productPrice, quote.productPrice))
            return false;

        if (!Objects.equals(shippingPrice, quote.shippingPrice))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with a 31 multiplier, a null counting as 0.
        int result = promiseUid != null ? promiseUid.hashCode() : 0;
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        result = 31 * result + (productPrice != null ? productPrice.hashCode() : 0);
        result = 31 * result + (shippingPrice != null ? shippingPrice.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // currencyCodeRaw shows the stored value before uppercasing.
        return new StringBuilder("Quote(")
            .append("uid=")
            .append(promiseUid)
            .append(", ")
            .append("currencyCodeRaw=")
            .append(currency)
            .append(", ")
            .append("product=")
            .append(productPrice)
            .append(", ")
            .append("shipping=")
            .append(shippingPrice)
            .append(')')
            .toString();
    }
}
