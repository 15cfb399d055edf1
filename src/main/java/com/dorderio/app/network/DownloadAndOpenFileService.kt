/*
 * Downloads a file from the URL in the intent and reports progress through notifications.
 * handleIntent works out a display filename and shows a cancelable progress notification. It then
 * polls until the link is ready. When the link is ready, it stores a share-after-download record
 * keyed by the URL, hands off to onDownloadComplete and finishes the task. Otherwise it posts a
 * failure message naming the file.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.app.utilities.prefs
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.invitations.R
import app.core.AppLogger
import app.display.ResourceHelper
import app.display.putObjectDefault

class DownloadAndOpenFileService : FileDownloadService() {
    override val statusFooter get() = ResourceHelper.getString(R.string.check_your_notifications_for_requested_download)

    override fun handleIntent(intent: Intent) {
        val urlString = intent.getStringExtra("argUrlString")
        if (urlString == null) {
            AppLogger.logError(Exception("No URL set for download"))
            // Nothing can be fetched without a URL, so the task ends at once, keyed by the
            // service's own toString rather than a URL.
            finishTask(toString(), true)
            return
        }

        // Gives the last path segment, e.g. ".../files/card.pdf" gives "card.pdf", which is also
        // the fallback name.
        val nameFromUrl = urlString.substringAfterLast('/')

        // Keep the extension of the downloaded file if the requested name has a different one
        val filename = intent.getStringExtra("item").nullIfEmpty()?.let {
            // Example: requested "Invite" with URL name "card.pdf" gives "Invite.pdf", because the
            // text after the last dot of "Invite" is the whole name and differs from "pdf".
            // "Invite.pdf" stays as it is. If the URL name has no dot, the requested name is used
            // unchanged.
            it
                .let { n ->
                    if (nameFromUrl.contains('.') && n.substringAfterLast('.') != nameFromUrl.substringAfterLast('.'))
                        "$n.${nameFromUrl.substringAfterLast('.')}"
                    else
                        n
                }
        } ?: nameFromUrl

        buildUploadNotification(urlString, filename, cancelable = true, showProgress = true)

        pingForLinkThatIsGenerating(urlString, this, keepPinging = keepPingingFilter) { _, ready ->
            if (ready) {
                // The record is written before onDownloadComplete runs, and its key embeds the URL
                // so it can be found again by the same URL.
                prefs.putObjectDefault(
                    "prefsKeyShareAfterDownload_$urlString",
                    OnDownload(Project.projectFromUrl(urlString, filename), null, null, Format.JPG, false, false)
                )

                onDownloadComplete(
                    intent,
                    urlString,
                    filename,
                    urlString,
                    "${ResourceHelper.getString(R.string.downloading_file)} ${ResourceHelper.getString(R.string.check_your_notifications_for_requested_download)}"
                )
                // Unlike the early return, this finishes the task keyed by the URL.
                finishTask(urlString, true)
            } else {
                notifyMessage(
                    intent,
                    urlString,
                    ResourceHelper.getStringWithArgs(R.string.failed_to_download_s, filename)
                )
            }
        }
    }
}
