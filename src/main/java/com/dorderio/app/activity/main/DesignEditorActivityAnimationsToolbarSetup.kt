/*
 * Wraps the activity's setupToolbar call as a function object that takes the activity as its one
 * argument.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

internal object DesignEditorActivityAnimationsToolbarSetup : Lambda<Unit>(1), Function1<DesignEditorActivity, Unit> {
    override fun invoke(activity: DesignEditorActivity) {
        activity.setupToolbar()
    }
}
