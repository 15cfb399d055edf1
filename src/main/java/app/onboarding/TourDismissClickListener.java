/*
 * Handles two clicks on the rating dialog, chosen by kind: 0 closes the dialog, and any other
 * value submits with 3 as the second argument, followed by false and 2.
 */
package app.onboarding;

import android.view.View;

import com.dorderio.app.fragments.tour.RateAppDialog;

import kotlin.jvm.internal.Intrinsics;

public final class TourDismissClickListener implements View.OnClickListener {
    public final int kind;
    public final RateAppDialog tour;

    public TourDismissClickListener(RateAppDialog rateAppDialog, int i) {
        this.kind = i;
        this.tour = rateAppDialog;
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        RateAppDialog rateAppDialog = this.tour;
        switch (i) {
            case 0:
                int i2 = RateAppDialog.NO_RATING;
                Intrinsics.checkNotNullParameter(rateAppDialog, "this$0");
                // Closes without calling submit, so nothing is submitted.
                rateAppDialog.dismiss();
                return;
            default:
                int i3 = RateAppDialog.NO_RATING;
                Intrinsics.checkNotNullParameter(rateAppDialog, "this$0");
                // Same call shape as the step listeners, which pass 1, 2, 4 and 5 in this
                // position.
                RateAppDialog.submit(rateAppDialog, 3, false, 2);
                return;
        }
    }
}
