/*
 * Refetches the project, passing whether an animation is showing plus a completion action that
 * dismisses progress only in that case.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

internal class DesignEditorActivityRefetchProject(
    private val activity: DesignEditorActivity,
    private val showingAnimation: Boolean
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        activity.refetchProject2(
            showingAnimation,
            DesignEditorActivityShouldInterceptRequestAnimation(showingAnimation, activity)
        )
    }
}
