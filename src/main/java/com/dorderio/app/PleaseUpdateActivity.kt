/*
 * Shows an alert asking the user to update the app: "update now" opens the store listing and
 * "update later" only closes the alert. However the alert is dismissed, the activity finishes.
 */
package com.dorderio.app

import android.os.Bundle
import com.dorderio.app.utilities.openAppInStore
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.createAlertCompat
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.showCompat
import com.dorderio.invitations.R

class PleaseUpdateActivity : ContainerActivity() {
    companion object {
        @JvmField
        val initialCode = 0
    }

    override val toolbarMode: ToolbarMode
        get() = ToolbarMode.NO_TOOLBAR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showCompat(
            createAlertCompat(
                messageRes = R.string.this_feature_requires_a_newer_version_of_the_app_please_update_before_continuing,
                onInit = {
                    positiveButton(R.string.update_now) {
                        openAppInStore()
                    }

                    negativeButton(R.string.update_later) {
                    }
                }
            )
        )?.apply {
            // A tap outside cannot dismiss the alert, so the user has to pick a button.
            setCanceledOnTouchOutside(false)
            setOnDismissListener { finish() }
        }
    }
}
