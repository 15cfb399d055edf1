/*
 * When the dialog closes with the flag still set, starts the download service for the editor's
 * project as a JPG with the extra cancel_delayed_sharing=true. The page is passed zero-based, so
 * pageIndex 3 is sent as [2]. project!! throws if the editor has no project.
 */
package app.ui

import android.content.DialogInterface
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.core.util.startServiceCompat
import kotlin.jvm.internal.Ref

class SharingDismissListener(val cancelDelayedSharingOnDismiss: Ref.BooleanRef, val editor: DesignEditorActivity, val pageIndex: Int) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        if (cancelDelayedSharingOnDismiss.element) {
            val intent = DownloadProjectService.createDownloadIntent(
                editor,
                editor.project!!,
                Format.JPG,
                "100",
                false,
                intArrayOf(pageIndex - 1)
            ).putExtra("cancel_delayed_sharing", true)
            editor.startServiceCompat(intent)
        }
    }
}
