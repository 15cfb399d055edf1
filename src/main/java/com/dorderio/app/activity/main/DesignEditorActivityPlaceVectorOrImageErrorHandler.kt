/*
 * Error callback for design creation that shows the thrown error through the activity.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

internal class DesignEditorActivityPlaceVectorOrImageErrorHandler(
    private val activity: DesignEditorActivity
) : Lambda<Unit>(1), Function1<Throwable, Unit> {
    override fun invoke(e: Throwable) {
        activity.showError(e)
    }
}
