/*
 * Declares what a payment screen must provide to a payment flow: its activity, price, currency,
 * item and product ids, view and message, plus callbacks for loading, messages, status, validation
 * and starting or sending a payment. DefaultImpls holds static helpers that fill in default
 * arguments from a bitmask before calling the real method.
 */
package com.dorderio.app.utilities;

import android.view.View;

import com.dorderio.app.model.PaymentMethod;
import com.dorderio.core.activity.ToolbarActivity;

import org.json.JSONException;
import org.json.JSONObject;

public interface PaymentFlowListener {

    public static final class DefaultImpls {
        /**
         * Bit 1 replaces the first string with null and bit 2 the second; for example mask 3 calls
         * showMessage(null, null) and mask 0 passes both strings on.
         */
        public static void showMessage$default(PaymentFlowListener paymentFlowListener, String str, String str2, int i5, Object obj) {
            if ((i5 & 1) != 0) {
                str = null;
            }
            if ((i5 & 2) != 0) {
                str2 = null;
            }
            paymentFlowListener.showMessage(str, str2);
        }

        /**
         * Bits 8, 16 and 32 default the payment method to CARD and both flags to false; the first
         * three arguments always pass through unchanged, e.g. mask 8 keeps the flags given but
         * uses CARD.
         */
        public static void startPayment$default(PaymentFlowListener paymentFlowListener, String str, String str2, JSONObject jSONObject, PaymentMethod paymentMethod, boolean z4, boolean z5, int i5, Object obj) throws JSONException {
            if ((i5 & 8) != 0) {
                paymentMethod = PaymentMethod.CARD;
            }
            if ((i5 & 16) != 0) {
                z4 = false;
            }
            if ((i5 & 32) != 0) {
                z5 = false;
            }
            paymentFlowListener.startPayment(str, str2, jSONObject, paymentMethod, z4, z5);
        }

        public static void sendPaymentRequest$default(PaymentFlowListener paymentFlowListener, String str, String str2, JSONObject jSONObject, int i5, Object obj) {
            paymentFlowListener.sendPaymentRequest(str, str2, null);
        }
    }

    ToolbarActivity getToolbarActivity();

    String getCurrency();

    Double getPrice();

    String getItemId();

    String getProductId();

    String getPaymentMessage();

    View getPaymentView();

    void refreshPayment();

    void setLoading(boolean z4);

    void showMessage(String str, String str2);

    boolean isPaymentValid(JSONObject jSONObject, JSONObject jSONObject2) throws JSONException;

    void sendPaymentRequest(String str, String str2, JSONObject jSONObject);

    /**
     * A JSONException from an implementation propagates through startPayment$default as well.
     */
    void startPayment(String str, String str2, JSONObject jSONObject, PaymentMethod paymentMethod, boolean z4, boolean z5) throws JSONException;

    void updateStatus(String str, boolean z4);
}
