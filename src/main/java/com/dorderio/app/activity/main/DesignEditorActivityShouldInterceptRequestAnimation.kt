/*
 * Completion action that dismisses the activity's progress indicator only when an animation was
 * showing; otherwise it does nothing.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

internal class DesignEditorActivityShouldInterceptRequestAnimation(
    private val showingAnimation: Boolean,
    private val activity: DesignEditorActivity
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        if (!showingAnimation)
            return

        (activity).dismissProgress2()
    }
}
