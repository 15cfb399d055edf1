package com.dorderio.app.network

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.display.putObjectDefault
import app.model.FileUploadEvent
import com.dorderio.app.AppTestRunner
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.prefs
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The end of a download is told to the user: the file when it came, a retry when it failed. */
@RunWith(AppTestRunner::class)
class DownloadReceiverTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val events = java.util.concurrent.CopyOnWriteArrayList<Event>()

    @Suppress("unused")
    fun onEvent(event: Event) {
        events += event
    }

    /** The system's download of [url] ends with [status]; it tells the app by broadcast. [started] gets its id. */
    private fun finishDownload(url: String, status: Int, started: (Long) -> Unit = {}) {
        val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(url)).setDestinationUri(Uri.fromFile(File(app.cacheDir, url.substringAfterLast('/'))))
        val id = manager.enqueue(request)
        started(id)
        shadowOf(request).status = status
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aFinishedDownloadIsAnnounced() {
        EventBus.getDefault().register(this)
        finishDownload("https://files.example/d/flyer.pdf", DownloadManager.STATUS_SUCCESSFUL)
        EventBus.getDefault().unregister(this)

        val done = events.single { it.command == "cmdFileDownloaded" }.data as FileUploadEvent
        assertEquals(app.getString(R.string.download_complete) + "\nflyer.pdf", done.status)
    }

    @Test
    fun aFinishedDownloadToOpenIsAnnounced() {
        val url = "https://files.example/d/card.jpg"
        // What the download-and-open job keeps for the file (DownloadAndOpenFileService, FileNotificationService.onDownloadComplete)
        prefs.putObjectDefault("prefsKeyShareAfterDownload_$url", OnDownload(Project.projectFromUrl(url, "card.jpg"), null, null, Format.JPG, false, false))
        EventBus.getDefault().register(this)
        finishDownload(url, DownloadManager.STATUS_SUCCESSFUL) { id -> prefs.edit().putString("prefsKeyShareAfterDownload_$id", url).commit() }

        val done = waitFor("the download announced") { events.firstOrNull { it.command == "cmdFileDownloaded" } }.data as FileUploadEvent
        EventBus.getDefault().unregister(this)
        assertEquals(app.getString(R.string.download_complete) + "\ncard.jpg", done.status)
    }

    @Test
    fun aFailedDownloadOffersARetry() {
        finishDownload("https://files.example/d/flyer.pdf", DownloadManager.STATUS_FAILED)

        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        val retry = posted.actions.single { it.title == app.getString(R.string.retry) }
        val intent = shadowOf(retry.actionIntent).savedIntent
        assertEquals(DownloadMonitorService::class.java.name, intent.component!!.className)
        assertEquals("https://files.example/d/flyer.pdf", intent.getStringExtra("item"))
    }
}
