/*
 * Runnable that, when run, clears focus from the copies input of an OrderPrintActivity, found
 * through the activity's view cache.
 */
package app.ui;

import com.dorderio.invitations.R;
import com.dorderio.app.activity.main.OrderPrintActivity;
import com.dorderio.app.widget.EditTextWithOnBack;

public final class ClearFocusRunnable implements Runnable {
    public final OrderPrintActivity activity;

    public ClearFocusRunnable(OrderPrintActivity orderPrintActivity) {
        this.activity = orderPrintActivity;
    }

    @Override
    public final void run() {
        OrderPrintActivity activity = this.activity;
        ((EditTextWithOnBack) activity.findCachedView(R.id.etCopies)).clearFocus();
    }
}
