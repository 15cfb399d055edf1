/*
 * Adds extras to an intent that mark it as the saving-error flow and tell it whether to export.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import kotlin.jvm.internal.Lambda

/** Part of [Projects.save]. */
internal class ProjectsSavingErrorFlowExtras(private val andShare: Boolean) : Lambda<Unit>(1), (Intent) -> Unit {
    override fun invoke(it: Intent) {
        it.putExtra("argSavingErrorFlow", true).putExtra("argExportFlow", andShare)
    }
}
