/*
 * Handles two clicks on the rating dialog, chosen by kind: 0 submits the value 2 and any other
 * value submits 5, both with false and 2 as the remaining arguments.
 */
package app.onboarding;

import android.view.View;

import com.dorderio.app.fragments.tour.RateAppDialog;

import kotlin.jvm.internal.Intrinsics;

public final class TourStep2And5ClickListener implements View.OnClickListener {
    public final int kind;
    public final RateAppDialog tour;

    public TourStep2And5ClickListener(RateAppDialog rateAppDialog, int i) {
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
                // The value 2 here is the second argument; the trailing 2 is a separate argument
                // shared by the step and dismiss listeners.
                RateAppDialog.submit(rateAppDialog, 2, false, 2);
                return;
            default:
                int i3 = RateAppDialog.NO_RATING;
                Intrinsics.checkNotNullParameter(rateAppDialog, "this$0");
                RateAppDialog.submit(rateAppDialog, 5, false, 2);
                return;
        }
    }
}
