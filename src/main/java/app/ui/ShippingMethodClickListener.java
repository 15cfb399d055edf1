/*
 * Click handler that checks the radio button with the captured view id in the rgShippingMethods
 * group, so a tap on a row selects its shipping option.
 */
package app.ui;

import android.view.View;
import android.widget.RadioGroup;

import com.dorderio.app.activity.main.OrderPrintDeliveryActivity;

import com.dorderio.invitations.R;
import kotlin.jvm.internal.Intrinsics;

public final class ShippingMethodClickListener implements View.OnClickListener {
    public final OrderPrintDeliveryActivity activity;
    /**
     * Must be the id of a button inside rgShippingMethods; RadioGroup.check then fires the group's
     * checked change listener when the selection changes.
     */
    public final int viewId;

    public ShippingMethodClickListener(OrderPrintDeliveryActivity orderPrintDeliveryActivity, int viewId) {
        this.activity = orderPrintDeliveryActivity;
        this.viewId = viewId;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        OrderPrintDeliveryActivity delivery = this.activity;
        int viewId = this.viewId;
        int index = OrderPrintDeliveryActivity.defaultIndex;
        Intrinsics.checkNotNullParameter(delivery, "this$0");
        ((RadioGroup) delivery.findEditTextById(R.id.rgShippingMethods)).check(viewId);
    }
}
