/*
 * Builds the buttons of the restore-or-discard prompt for a cached page version. Restore runs
 * DesignEditorActivityRestoreVersion, which sends the cached SVG to the editor, and discard runs
 * DesignEditorActivityDiscardVersion, which deletes it.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.invitations.R
import app.model.Page
import org.jetbrains.anko.AlertBuilder

internal class DesignEditorActivityRestoreAlert(
    private val version: Int,
    private val owner: DesignEditorActivity,
    private val webActivity: DesignEditorActivity,
    private val svg: String,
    private val page: Page
) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.positiveButton(R.string.restore_changes, DesignEditorActivityRestoreVersion(version, owner, webActivity, svg, page))
        alert.negativeButton(R.string.discard, DesignEditorActivityDiscardVersion(version, owner, page))
    }
}
