/*
 * Handles two clicks on the rating dialog, chosen by kind: 0 submits the value 1 and any other
 * value submits 4, both with false and 2 as the remaining arguments.
 */
package app.onboarding;

import android.view.View;

import com.dorderio.app.fragments.tour.RateAppDialog;

import kotlin.jvm.internal.Intrinsics;

public final class TourStep1And4ClickListener implements View.OnClickListener {
    public final int kind;
    public final RateAppDialog tour;

    public TourStep1And4ClickListener(RateAppDialog rateAppDialog, int i) {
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
                // Together with the dismiss and step 2/5 listeners, the kinds cover the values 1
                // to 5 across three classes.
                RateAppDialog.submit(rateAppDialog, 1, false, 2);
                return;
            default:
                int i3 = RateAppDialog.NO_RATING;
                Intrinsics.checkNotNullParameter(rateAppDialog, "this$0");
                RateAppDialog.submit(rateAppDialog, 4, false, 2);
                return;
        }
    }
}
