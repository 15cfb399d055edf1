package com.dorderio.app.fragments.tour

import android.view.View
import com.dorderio.app.network.ApiResponse

/**
 * Error callback of the user type submission: hides the progress and marks the error as handled.
 */
internal class SetupUserTypeErrorHandler(private val owner: SetupUserType) : (ApiResponse) -> Boolean {
    /**
     * Hides the progress so the user can submit again. Returning true marks the error as handled.
     */
    override fun invoke(e: ApiResponse): Boolean {
        owner.setProgress(View.GONE)
        return true
    }
}
