/*
 * Hides the activity's overlay when the user taps the target or its outer circle; any other tap
 * target action leaves it shown.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.TapTargetAction

internal class TapTargetCallback(private val activity: DesignEditorActivity) : (TapTargetAction) -> Unit {
    override fun invoke(action: TapTargetAction) {
        if (action == TapTargetAction.CLICK || action == TapTargetAction.OUTER_CIRCLE_CLICK)
            activity.hideOverlay()
    }
}
