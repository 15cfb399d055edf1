/*
 * Starts an export when the tap target or its outer circle is clicked, unless one is already
 * running; other tap actions do nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.TapTargetAction

private class EditorActivityShowcaseExportAction(private val editorActivity: EditorActivity) : (TapTargetAction) -> Unit {
    override fun invoke(it: TapTargetAction) {
        if (it == TapTargetAction.CLICK || it == TapTargetAction.OUTER_CIRCLE_CLICK)
            if (!editorActivity.isExporting())
                editorActivity.startExport()
    }
}
