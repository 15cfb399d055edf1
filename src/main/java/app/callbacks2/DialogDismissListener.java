/*
 * Dispatches a dialog's dismissal by the type code given at construction: types 0 and 1 call
 * target as a no-argument function, any other type calls onPurchaseFinished on target as an Iab.
 */
package app.callbacks2;

import android.content.DialogInterface;

import com.dorderio.app.utilities.Iab;

import kotlin.jvm.functions.Function0;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int type;
    public final Object target;

    /**
     * target must match the cast its type selects, or onDismiss fails with ClassCastException.
     */
    public DialogDismissListener(Object target, int type) {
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
            default:
                ((Iab) target).onPurchaseFinished();
                return;
        }
    }
}
