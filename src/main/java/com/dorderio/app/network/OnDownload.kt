/*
 * Finishes a download off the main thread by unpacking, repacking and then sharing or announcing
 * the resulting files. execute may first unzip the downloaded archive into files named after the
 * project and page, and may then zip the resulting paths into one archive. It then removes the
 * request's preference entry and either shares the files with a target package or reports
 * completion. zip and unzip both avoid name clashes by appending -1, -2 and so on, and they queue
 * media scans on the UI thread. showDownloaded, in the companion, cancels the notification and
 * posts an event carrying either the print order or a message with the paths as JSON.
 */
package com.dorderio.app.network

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import org.jetbrains.anko.AnkoAsyncContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.getMimeTypeByExtension
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isVideoOrDorderioEdition
import com.dorderio.app.utilities.prefs
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.toJsonWithType
import com.dorderio.invitations.R
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.reflect.TypeToken
import app.core.AppLogger
import app.display.ResourceHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.attribute.FileTime
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import app.model.FileUploadEvent
import app.model.PrintOrder
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.notificationManager

/**
 * Options for one finished download. Every field is marked KeepName, so its field name survives
 * shrinking.
 */
data class OnDownload(
    @field:KeepName val project: Project,
    @field:KeepName val pages: List<Int>? = null,
    @field:KeepName val shareToPackage: String?,
    @field:KeepName val format: Format,
    @field:KeepName val zip: Boolean,
    @field:KeepName val zipUnzip: Boolean,
    @field:KeepName val printOrder: PrintOrder? = null,
    @field:KeepName val setPassword: String? = null
) {
    /**
     * path is the downloaded file, and paths, when given, replaces it as the starting list.
     * requestId is the preference key cleared once processing ends.
     */
    fun execute(
        context: Context,
        path: String,
        url: String,
        requestId: String,
        userPrefs: SharedPreferences = prefs,
        paths: List<String>? = null,
        notificationId: Long? = null
    ) {
        context.doAsyncLogged {
            // The order matters. Unzipping reads path, not paths, and zipping runs afterwards so
            // unzipped pages can be repacked. An empty list skips zip, which reads the first
            // element.
            var filePaths = paths ?: listOf(path)
            if (zipUnzip)
                filePaths = unzip(this, path, notificationId)
            if (zip && filePaths.isNotEmpty())
                filePaths = listOf(zip(this, filePaths))
            // The request entry is removed before either sharing or reporting, so it is cleared on
            // both routes.
            userPrefs.edit().remove(requestId).apply()
            if (shareToPackage != null)
                share(this, url, filePaths)
            else
                showDownloaded(context, notificationId, url, path, filePaths, printOrder = printOrder)
        }
    }

    private fun share(
        asyncContext: AnkoAsyncContext<Context>,
        url: String?,
        filePaths: List<String>
    ) {
        // For the App.WATTPAD and App.WATTPAD_BETA packages, only the url is sent as plain text
        // and no files are attached.
        if (shareToPackage == App.WATTPAD.packageName || shareToPackage == App.WATTPAD_BETA.packageName) {
            asyncContext.uiThread { context ->
                context.startActivity(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
                        .setPackage(shareToPackage).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        } else if (!isVideoOrDorderioEdition || shareToPackage != App.THIS.packageName || zip || filePaths.size != 1 || format != Format.JPG && format != Format.PNG) {
            // Reached unless all of these hold: isVideoOrDorderioEdition is set, the target is
            // this app, zip is off, there is exactly one file, and the format is JPG or PNG. That
            // combination takes the final branch.
            val uris = arrayListOf<Uri>()

            for (path in filePaths) {
                val downloaded = File(path)

                // The copy goes to shared_pdfs for PDF and to shared_images for every other
                // format. mkdirs is harmless when the directory already exists.
                val sharedDir = File(ResourceHelper.externalDirectory, "shared_${if (format == Format.PDF) "pdfs" else "images"}").apply { mkdirs() }

                // For App.GOOGLE_PLUS a millisecond timestamp is added, so page.jpg becomes
                // temp_page_1700000000000.jpg. A file with no extension would end in a dot, which
                // removeSuffix drops. Other targets get temp_ plus the original name.
                var fileName = "temp_${
                    if (shareToPackage == App.GOOGLE_PLUS.packageName) "${downloaded.nameWithoutExtension}_${System.currentTimeMillis()}.${downloaded.extension}".removeSuffix(".")
                    else downloaded.name
                }"

                val shared = File(sharedDir, fileName)
                // copyTo without overwrite fails when the target exists, so an earlier copy is
                // deleted first.
                if (shared.exists())
                    shared.delete()
                downloaded.copyTo(shared)

                // If the context has been collected, weakRef yields null and this file is silently
                // left out. Read permission goes to a non-empty target package.
                val uri = asyncContext.weakRef.get()?.run { FileProvider.getUriForFile(this, packageName + ".fileprovider", shared).also { if (!shareToPackage.isNullOrEmpty()) grantUriPermission(shareToPackage, it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }

                if (uri != null)
                    uris += uri
            }

            asyncContext.uiThread { context ->
                val intent = if (uris.size == 1)
                    Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.first())
                else
                    Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                context.startActivity(
                    intent.setType(if (format == Format.PDF) "application/pdf" else if (format == Format.DOC) "doc".getMimeTypeByExtension() else "image/*").setPackage(shareToPackage?.takeIf { it.isNotEmpty() })
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            }
        } else {
            // A single image shared into this app itself
            asyncContext.uiThread { context ->
                val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(filePaths.first()))
                context.startActivity(
                    Intent(Intent.ACTION_SEND).setType(if (format == Format.PNG) "image/png" else "image/jpeg")
                        .putExtra(Intent.EXTRA_STREAM, uri).setPackage(shareToPackage)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            }
        }
    }

    private fun zip(asyncContext: AnkoAsyncContext<Context>, filePaths: List<String>): String {
        // A title ending in a dot and letters loses that suffix, so "Party.pdf" becomes "Party". A
        // title without such a suffix is kept whole.
        val title = project.title.takeIf { it.matches(Regex(".+?\\.[a-zA-Z]+")) }?.substringBeforeLast('.') ?: project.title
        // Separator characters become '-', so on Unix "a/b:c" turns into "a-b-c" and cannot create
        // subdirectories.
        val titleWithoutPathChars = title.replace(File.separatorChar, '-').replace(File.pathSeparatorChar, '-')
        val zipDir = File(filePaths.first()).parentFile
        var zip = File(zipDir, "$titleWithoutPathChars.zip")
        var zipIndex = 0
        // On a clash, Party.zip is tried as Party-1.zip, then Party-2.zip, until a free name is
        // found.
        while (zip.exists()) {
            zipIndex++
            zip = File(zipDir, "${
                if (titleWithoutPathChars.matches(Regex(".+?\\.[a-zA-Z]+")))
                    titleWithoutPathChars.substringBeforeLast('.') + "-$zipIndex.zip"
                else
                    "$titleWithoutPathChars-$zipIndex.zip"
            }")
        }
        ZipOutputStream(FileOutputStream(zip)).use { zipStream ->
            for (path in filePaths) {
                val file = File(path)
                val entry = ZipEntry(file.name)
                // setLastModifiedTime with FileTime is used only from API O onward, and the older
                // millisecond time setter is used below it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    entry.time = file.lastModified()
                else
                    entry.setLastModifiedTime(FileTime.from(file.lastModified(), TimeUnit.MILLISECONDS))
                zipStream.putNextEntry(entry)
                file.inputStream().use { fileStream -> fileStream.copyTo(zipStream) }
                zipStream.closeEntry()
                AppLogger.logInfo("Zipped $entry from $path to ${zip.path}")
            }
        }
        // The new archive is media-scanned only when nothing is being shared. The returned path
        // sits beside the first input file.
        if (shareToPackage == null)
            asyncContext.uiThread { context ->
                MediaScannerConnection.scanFile(context, arrayOf(zip.path), null, null)
            }
        return zip.path
    }

    /**
     * Reads entries in order and writes each kept one next to the archive, returning the written
     * paths in entry order.
     */
    private fun unzip(asyncContext: AnkoAsyncContext<Context>, filePath: String, notificationId: Long?): List<String> {
        val unzippedPaths = arrayListOf<String>()
        val zip = File(filePath)
        val isRawPdf = project.isRawPdf
        ZipInputStream(FileInputStream(zip)).use { zipStream ->
            val pages = this.pages
            val hasExtension = Regex(".+?\\.[a-zA-Z]+")
            var entry: ZipEntry
            var index = 0
            do {
                // A null entry means the stream is exhausted and ends the loop.
                entry = zipStream.nextEntry ?: break

                // Only the part after the last slash is kept, so "pages/p1.jpg" becomes "p1.jpg".
                // A directory entry such as "dir/" becomes empty and is skipped, and a null name
                // stops the loop.
                val entryName = entry.name?.let {
                    if (it.contains('/'))
                        it.replaceBeforeLast('/', "").substring(1)
                    else
                        it
                } ?: break

                // For a raw PDF with a page selection, entries whose running index is not in pages
                // are skipped.
                if (entryName.isEmpty() || isRawPdf && pages != null && index !in pages)
                    AppLogger.logInfo("Unzip skipped $entryName")
                else {
                    val unzipDir = zip.parentFile

                    val title = project.title.takeIf { it.matches(Regex(".+?\\.[a-zA-Z]+")) }?.substringBeforeLast('.') ?: project.title
                    val titleWithoutPathChars = title.replace(File.separatorChar, '-').replace(File.pathSeparatorChar, '-')
                    // With title "Party" and entry "x.jpg" at index 0, the file is named
                    // Party_1.jpg. For a non-raw project with pages [4, 7], index 1 gives
                    // Party_8.jpg. An entry with no extension, or an empty title, keeps the entry
                    // name.
                    val outputName = if (titleWithoutPathChars.isNotEmpty() && entryName.matches(hasExtension)) "$titleWithoutPathChars${'_'}${if (isRawPdf || pages == null) index + 1 else { (pages.getOrNull(index) ?: index) + 1 }}${entryName.replaceBeforeLast('.', "")}" else entryName
                    var unzipped = File(unzipDir, outputName)
                    var unzippedIndex = 0
                    // This lock covers the search for a free name and the creation of the file,
                    // so two holders cannot pick the same name.
                    synchronized(DownloadReceiver::class.java) {
                        // On a clash, Party_1.jpg is tried as Party_1-1.jpg, then Party_1-2.jpg.
                        while (unzipped.exists()) {
                            unzippedIndex++
                            unzipped = File(unzipDir, "${
                                if (outputName.matches(hasExtension))
                                    outputName.substringBeforeLast('.') + "-$unzippedIndex" + outputName.replaceBeforeLast('.', "")
                                else
                                    "$outputName-$unzippedIndex"
                            }")
                        }
                        // Creating the file inside the lock reserves the name before the lock is
                        // released.
                        unzipped.createNewFile()
                    }

                    // copyTo on a ZipInputStream reads only the current entry's bytes.
                    unzipped.outputStream().use { unzippedOutputStream ->
                        zipStream.copyTo(unzippedOutputStream)
                    }
                    unzippedPaths += unzipped.path
                    AppLogger.logInfo("Unzipped $entryName to ${unzipped.path}")
                    asyncContext.uiThread { context ->
                        MediaScannerConnection.scanFile(context, arrayOf(unzipped.path), null, null)
                    }
                }

                // Only named entries count towards the page index
                if (entryName.isNotEmpty())
                    index++
            } while (true)
        }

        // The notification is cancelled and the archive deleted only when something was extracted
        // and isCompanyFlow is false. Otherwise the archive stays on disk.
        if (unzippedPaths.isNotEmpty() && !isCompanyFlow) {
            if (notificationId != null) {
                asyncContext.uiThread { context ->
                    context.notificationManager.cancel(NotificationService.notificationId(notificationId.toString()))
                }
            }
            zip.delete()
        }

        return unzippedPaths
    }

    companion object {
        /**
         * Also callable without an OnDownload instance. processing marks a file that is still
         * being worked on.
         */
        fun showDownloaded(
            context: Context,
            notificationId: Long?,
            url: String,
            path: String,
            paths: List<String> = listOf(path),
            processing: Boolean = false,
            printOrder: PrintOrder? = null
        ) {
            if (notificationId != null)
                context.notificationManager.cancel(NotificationService.notificationId(notificationId.toString()))
            if (printOrder != null)
                // A print order is announced with its own event carrying url, path and the order,
                // instead of a message.
                Event("cmdPrintPdfDownloaded", url, 0, path, printOrder).post(0L)
            else {
                // processing takes precedence over a url-based download_complete, and finished is
                // the fallback. The first file's name follows on a second line.
                val message = ResourceHelper.getString(
                    if (processing) R.string.processing
                    else if (AppLogger.isUrl(url)) R.string.download_complete
                    else R.string.finished
                ) + '\n' + File(path).name
                // While processing there is no open action, and the event's completion flag is
                // false.
                val action = if (processing) null else FileAction.OPEN
                // The TypeToken makes the JSON carry List<String> as its type.
                val pathsJson = paths.toJsonWithType(object : TypeToken<List<String>>() {})
                val event = FileUploadEvent("cmdFileDownloaded", url, 0, 100, false, !processing, message, action, pathsJson)
                Event("cmdFileDownloaded", event).post(0L)
            }
        }
    }
}
