/*
 * Reacts to a cancelled Google Pay task by showing a "request cancelled" toast in the toolbar
 * activity of the wrapped GooglePay, which is used here through its PaymentHandler type.
 */
package app.callbacks2;

import com.dorderio.app.utilities.GooglePay;
import com.dorderio.app.utilities.PaymentHandler;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.invitations.R;
import com.google.android.gms.tasks.OnCanceledListener;

public final class GooglePayCancelListener implements OnCanceledListener {
    public final GooglePay googlePay;
    public GooglePayCancelListener(GooglePay googlePay) {
        this.googlePay = googlePay;
    }
    @Override
    public final void onCanceled() {
        PaymentHandler handler = this.googlePay;
        ToasterKt.toast(handler.getToolbarActivity(), R.string.request_cancelled);
    }
}
