/*
 * Intercepts touches on a payment control. On finger-up, while LicensePayment reports that its
 * sign-in flow has started, it opens the payment-methods dialog screen with its arguments and
 * consumes the event. Any other touch returns false, so the view handles it normally.
 */
package app.callbacks2;

import android.view.MotionEvent;
import android.view.View;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.utilities.LicensePayment;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.DialogScreenFragment;

import kotlin.Pair;
import app.util.FragmentArgs;
import kotlin.jvm.internal.Intrinsics;

public final class LicensePaymentTouchListener implements View.OnTouchListener {
    public final LicensePayment payment;

    @Override
    public final boolean onTouch(View v, MotionEvent motionEvent) {
        LicensePayment this$0 = this.payment;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Action 1 is MotionEvent.ACTION_UP, so down and move events fall through to the view's
        // own handling.
        if (motionEvent.getAction() == 1 && this$0.isSignInFlowStarted()) {
            ToolbarActivity activity = this$0.getToolbarActivity();
            if (activity != null) {
                DialogScreenFragment dialogScreenFragment = DialogScreen.PAYMENT_METHODS.create();
                Pair[] pairArr = new Pair[2];
                // The payment's hashCode, widened to long, is passed as the item argument, and
                // argGooglePay is always true.
                pairArr[0] = new Pair("item", (long) this$0.hashCode());
                pairArr[1] = new Pair("argGooglePay", Boolean.TRUE);
                FragmentArgs.withArgs(dialogScreenFragment, pairArr);
                activity.showFragment(dialogScreenFragment, true);
            }
            // Runs even when no activity was found, so the view's click handling and accessibility
            // still see the tap that this listener consumes.
            v.performClick();
            return true;
        }
        return false;
    }

    public LicensePaymentTouchListener(LicensePayment payment) {
        this.payment = payment;
    }
}
