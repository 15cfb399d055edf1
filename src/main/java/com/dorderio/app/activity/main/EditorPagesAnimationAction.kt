/*
 * Runs once the editor pages are ready. It removes the loading screen, then, for a project with
 * more than one page, either updates the page tabs or briefly enlarges the pages button.
 */
package com.dorderio.app.activity.main

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.dorderio.app.utilities.removeFromParent
import com.dorderio.invitations.R
import com.dorderio.app.utilities.isTitleResKnown

internal class EditorPagesAnimationAction(private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        activity.findViewById<RelativeLayout?>(R.id.rlLoadingScreen)?.removeFromParent()

        // A missing project or page list counts as zero pages, so such projects, like single-page
        // ones, only lose the loading screen.
        val size = activity.project?.pages?.size ?: 0

        if (size > 1) {
            // The tabs are updated only when titleResId differs from titleRes and is a known
            // title; otherwise the button is animated.
            if (activity.titleResId != activity.titleRes && isTitleResKnown(activity.titleResId)) {
                activity.updatePageTabs()
            } else {
                ObjectAnimator.ofPropertyValuesHolder(
                    if (activity.isLandscape) {
                        // The orientation picks the button: a RelativeLayout in landscape, a
                        // FrameLayout in portrait.
                        activity.findViewById<RelativeLayout>(R.id.bPagesL)
                    } else {
                        activity.findViewById<FrameLayout>(R.id.bPagesP)
                    },
                    PropertyValuesHolder.ofFloat("scaleX", 1.5f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.5f)
                ).apply {
                    duration = 200
                    // One repeat in REVERSE mode grows the button to 1.5 times over 200 ms and
                    // shrinks it back over another 200 ms.
                    repeatCount = 1
                    repeatMode = ObjectAnimator.REVERSE
                    start()
                }
            }
        }
    }
}
