/*
 * Keeps the delivery screen's total in step with the chosen shipping option. On each radio change
 * it maps the checked view id to a ShippingMethod through the captured SparseArray and stores it
 * on the activity. It then writes the quote amount plus that method's price, formatted with the
 * captured NumberFormat, into tvTotal.
 */
package app.ui;

import android.util.SparseArray;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorderio.app.activity.main.OrderPrintDeliveryActivity;
import com.dorderio.app.model.ShippingMethod;

import com.dorderio.invitations.R;
import java.text.NumberFormat;
import kotlin.jvm.internal.Intrinsics;
import app.model.PrintOrder;

public final class ShippingMethodCheckedListener implements RadioGroup.OnCheckedChangeListener {
    public final OrderPrintDeliveryActivity activity;
    public final SparseArray shippingMethodForViewId;
    public final PrintOrder printOrder;
    public final NumberFormat currencyFormat;

    public ShippingMethodCheckedListener(OrderPrintDeliveryActivity orderPrintDeliveryActivity, SparseArray shippingMethodForViewId, PrintOrder printOrder, NumberFormat currencyFormat) {
        this.activity = orderPrintDeliveryActivity;
        this.shippingMethodForViewId = shippingMethodForViewId;
        this.printOrder = printOrder;
        this.currencyFormat = currencyFormat;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        OrderPrintDeliveryActivity delivery = this.activity;
        SparseArray shippingMethodForViewId = this.shippingMethodForViewId;
        PrintOrder printOrder = this.printOrder;
        NumberFormat currencyFormat = this.currencyFormat;
        int index = OrderPrintDeliveryActivity.defaultIndex;
        Intrinsics.checkNotNullParameter(delivery, "this$0");
        Intrinsics.checkNotNullParameter(shippingMethodForViewId, "$shippingMethodForViewId");
        Intrinsics.checkNotNullParameter(printOrder, "$this_with");
        Intrinsics.checkNotNullParameter(currencyFormat, "$currencyFormat");
        // An id with no entry in the SparseArray yields null, which then counts as zero shipping
        // below.
        delivery.shippingMethod = (ShippingMethod) shippingMethodForViewId.get(checkedId);
        // The view found under tvTotal must be the core TextView subclass for this cast to
        // succeed.
        TextView tvTotal = (com.dorderio.core.view.TextView) delivery.findEditTextById(R.id.tvTotal);
        Number subtotal = printOrder.getQuote().getAmount();
        String total;
        // With no quote amount the total text is set to null, which empties tvTotal instead of
        // showing only the shipping price.
        if (subtotal != null) {
            double subtotalValue = subtotal.doubleValue();
            ShippingMethod shippingMethod = delivery.shippingMethod;
            Double price;
            double shippingPrice;
            // no shipping method or price counts as free shipping
            if (shippingMethod != null && (price = shippingMethod.getPrice()) != null) {
                shippingPrice = price;
            } else {
                shippingPrice = 0.0;
            }
            // Example: amount 20 and price 4.5 format as 24.5 through currencyFormat; with no
            // method the total formats as 20.
            total = currencyFormat.format(subtotalValue + shippingPrice);
        } else {
            total = null;
        }
        tvTotal.setText(total);
    }
}
