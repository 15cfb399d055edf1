/*
 * Handles dialog buttons through six shared preset instances that differ only in index. Indexes 0
 * to 4 do nothing on click, and any other index dismisses the dialog; among the presets, only
 * ALERT_DISPLAYER, with index 5, does so.
 */
package app.ui2;

import android.content.DialogInterface;

import com.stripe.android.view.AlertDisplayer;

public final class IndexedClickListener implements DialogInterface.OnClickListener {
    public static final IndexedClickListener TOUR = new IndexedClickListener(1);
    public static final IndexedClickListener SETUP_PLACEHOLDERS_COMPANY = new IndexedClickListener(2);
    public static final IndexedClickListener FRAGMENT_3 = new IndexedClickListener(3);
    public static final IndexedClickListener FRAGMENT_4 = new IndexedClickListener(4);
    public static final IndexedClickListener ALERT_DISPLAYER = new IndexedClickListener(5);
    public static final IndexedClickListener STRIPE_PAYMENT = new IndexedClickListener(0);

    /**
     * Chooses the behaviour in onClick and is fixed at construction, so the shared presets hold no
     * per-dialog state.
     */
    public final int index;

    public IndexedClickListener(int index) {
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // nothing to do for these buttons
                return;
            default:
                dialog.dismiss();
                return;
        }
    }
}
