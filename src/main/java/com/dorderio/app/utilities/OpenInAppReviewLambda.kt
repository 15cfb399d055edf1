package com.dorderio.app.utilities

import android.app.Activity
import app.display.ResourceHelper
import app.core.logError
import app.callbacks2.Analytics

internal class OpenInAppReviewLambda(private val runningActivitiesBeforeLaunchReviewFlow: Int, private val activity: Activity) : () -> Unit {
    override fun invoke() {
        // More running activities than before the launch means the review flow was shown
        if (ResourceHelper.cachedPrimaryColor > runningActivitiesBeforeLaunchReviewFlow)
            // Reached when the compared value exceeds the count taken before launch.
            Analytics.logSimpleEvent("In-app review displayed")
        else {
            logError(Exception("launchReviewFlow failed without exception"))

            // Falls back to the store listing, so the user can still leave a review.
            openStoreListing(activity)
        }
    }
}
