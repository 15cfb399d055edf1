/*
 * Waits on the event bus for the pages-selection reply tagged with this export's key. It then
 * starts PdfExportService for the chosen pages, or shows a cancelled toast when none were chosen.
 * Either reply, selected or cancelled, unregisters the listener, so it acts once.
 */
package app.callbacks2

import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.unregisterEventBus
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.startServiceCompat
import com.dorderio.invitations.R
import java.lang.ref.WeakReference

class PagesSelectionListener(
    activity: ToolbarActivity,
    val project: Project,
    val key: String,
    val format: ExportFormat
) {
    /**
     * Held weakly so a pending selection does not keep the activity alive; if the activity is
     * gone, the reply is dropped.
     */
    val activityRef: WeakReference<ToolbarActivity> = WeakReference(activity)

    // Invoked by the event bus, looked up by method name
    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        if (event.command == "cmdPagesSelected" && event.string == key)
        {
            unregisterEventBus(this)

            val pages = event.data as IntArray
            activityRef.get()?.let { activity ->
                if (pages.isNotEmpty())
                    activity.startServiceCompat(PdfExportService.createIntent(activity, project, key, project.title, format, pages))
                else
                    activity.iToastRes(R.string.request_cancelled)
            }
        } else if (event.command == "cmdPagesSelectionCancelled" && event.string == key)
            unregisterEventBus(this)
    }
}
