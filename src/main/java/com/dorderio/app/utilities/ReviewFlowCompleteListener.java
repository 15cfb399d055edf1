/*
 * Runs when the in-app review flow finishes and judges from its outcome and duration whether the
 * review was shown. A failure is logged and the store listing opened; a flow that took over a
 * second is logged as a displayed review; a quicker finish opens the store listing after half a
 * second.
 */
package com.dorderio.app.utilities;

import android.app.Activity;

import com.dorderio.core.base.UiKt;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import app.callbacks2.Analytics;
import app.core.AppLogger;

import java.util.Objects;

public final class ReviewFlowCompleteListener implements OnCompleteListener {
    public final long startTime;
    public final Activity activity;
    public final int requestCode;

    public ReviewFlowCompleteListener(long startTime, Activity activity, int requestCode) {
        this.startTime = startTime;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override // com.google.android.play.core.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        long startTime = this.startTime;
        Activity activity = this.activity;
        // Measured on the System.currentTimeMillis clock, so startTime must come from the same
        // clock.
        long currentTimeMillis = System.currentTimeMillis() - startTime;
        AppLogger.log("launchReviewFlow finished in " + currentTimeMillis + "ms");
        if (task.getException() != null) {
            Exception exception = task.getException();
            Objects.requireNonNull(exception);
            AppLogger.logException(new Exception("launchReviewFlow failed with exception", exception));
            UtilsKt.openStoreListing(activity, null);
        } else if (currentTimeMillis > 1000L) {
            Analytics.logSimpleEvent$default(Analytics.INSTANCE, "In-app review displayed", false, false, 6);
        } else {
            UiKt.runAfterDelay(500L, () -> { UtilsKt.openStoreListing(activity, null); return kotlin.Unit.INSTANCE; });
        }
    }
}
