/*
 * Dispatches a dialog's dismissal by the type code given at construction: types 0 to 2 run target
 * as a no-argument function, and any other type treats target as GooglePay, toasts a
 * request-cancelled message and may close the activity.
 */
package app.callbacks2;

import android.app.Activity;
import android.content.DialogInterface;

import com.dorderio.app.utilities.GooglePay;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.invitations.R;

import java.util.Objects;

import kotlin.jvm.functions.Function0;

public final class MultiDismissListener implements DialogInterface.OnDismissListener {
    public final int type;
    public final Object target;

    public MultiDismissListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (type) {
            case 0:
                ((Function0) target).invoke();
                return;
            case 1:
                ((Function0) target).invoke();
                return;
            case 2:
                ((Function0) target).invoke();
                return;
            default: {
                GooglePay googlePay = (GooglePay) target;
                ToasterKt.toast(googlePay.getToolbarActivity(), R.string.request_cancelled);
                // The activity is finished only when the GooglePay object equals its own toolbar
                // activity; with a null activity the comparison is false and nothing is finished.
                if (Objects.equals(googlePay, googlePay.getToolbarActivity())) {
                    Activity activity = googlePay.getToolbarActivity();
                    if (activity != null)
                        activity.finish();
                }
                return;
            }
        }
    }
}
