/*
 * Hides the main activity's progress indicator and opens the available-credit screen; the credit
 * argument passed in is ignored.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import android.view.View
import com.dorderio.app.activity.AvailableCreditActivity

internal class ShowAvailableCreditAction(val activity: MainActivity) : (Int?) -> Unit {
    override fun invoke(credit: Int?) {
        activity.setProgressVisibility(View.GONE)
        activity.startActivity(Intent(activity, AvailableCreditActivity::class.java))
    }
}
