/*
 * Refetches the current page with force set; PageChangedListener schedules it with runAfterDelay
 * after starting a save.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

internal class ForceFetchCurrentPage(private val activity: DesignEditorActivity) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        activity.fetchCurrentPage(force = true)
    }
}
