/*
 * Exports a project's PDF to another format, either by asking a server endpoint to convert an
 * uploaded source link or, when the local file must change first, by converting and uploading it
 * before the export. handleIntent decides whether the local file has to be converted and uploaded
 * first; uploadAndExport and uploadAndExportFlatten run that upload and then call startExport with
 * the uploaded link. startExport records the download settings in preferences and reuses a cached
 * exported link when possible; otherwise it checks the link and goes through pingThenExport.
 * pingThenExport posts the job to the server, and exportAndNotify either downloads the result or
 * runs a split pass. The format, projectIsLocal and uploading fields are shared state read by the
 * overridden notification and upload members, so they must be set before those members are
 * consulted.
 */
package com.dorderio.app.network

import com.dorderio.app.utilities.upload
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.getServerBusyMessage
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.isPdfUnlocked
import com.dorderio.app.utilities.mimeTypeOf
import com.dorderio.app.utilities.oneSignalPlayerId
import com.dorderio.app.utilities.pingForExistingLink
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.removeExportedUrlPrefs
import com.dorderio.app.utilities.toSecureUrl
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userToken
import com.dorderio.core.util.addAction
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.fromJsonString
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.display.beginEdit
import app.display.getBoolean
import app.display.getLong
import app.display.getString
import app.display.getStringWithArgs
import app.display.putObjectDefault
import app.display.putString
import app.dialogs.Hosts as ServerUrls
import com.dorderio.app.utilities.isUrlModified
import org.jetbrains.anko.internals.AnkoInternals
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import okhttp3.FormBody
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import com.dorderio.app.utilities.convertFile
import app.display.updatePrefsKey
import app.system.downloadManager
import app.core.logException
import app.core.startsWithHttp
import java.io.File

/**
 * Extends PdfUploadService with export-specific progress, success and failure command names; the
 * companion holds the pipeline steps and takes the service as an explicit argument so network
 * callbacks can reach it.
 */
class PdfExportService : PdfUploadService(null, "cmdExportProgress", "cmdExportSuccess", "cmdExportFail") {
    companion object {

        /**
         * The extra keys match what handleIntent and startExport read. FORMAT is stored as an enum
         * ordinal, so reordering ExportFormat entries changes what queued intents mean. The
         * default downloadRequestId equals format.buildUrl(url), which is the key startExport
         * writes the OnDownload settings under, so both sides find the same entry.
         */
        fun createIntent(context: Context, project: Project, url: String, name: String, format: ExportFormat, pages: IntArray, downloadRequestId: String = format.buildUrl(url), shouldSplit: Boolean = false): Intent =
                AnkoInternals.createIntent(context, PdfExportService::class.java, "PROJECT" to project.toJsonString(), "URL" to url, "NAME" to name, "FORMAT" to format.ordinal, "PAGES" to pages, "DOWNLOAD_REQUEST_ID" to downloadRequestId, "SPLIT_WHEN_DONE" to shouldSplit, "item" to project.path)

        /**
         * Final step once an exported link is known: either starts a split pass or hands the link
         * to the download and notification logic.
         */
        fun exportAndNotify(
                shouldSplit: Boolean, url: String, name: String, intent: Intent, format: ExportFormat, project: Project,
                pages: IntArray, zip: Boolean, zipUnzip: Boolean, downloadRequestId: String, exportedUrl: String,
                service: PdfExportService
        ) {
            // A split pass restarts this service on the exported link as a plain PDF under the
            // same downloadRequestId, so the stored OnDownload settings still apply to the second
            // pass; split stays false there, so it does not loop.
            if (shouldSplit) {
                with (service) {
                    // Marks the source link as checked before the second pass starts.
                    markPinged(url, true)
                    startServiceCompat(
                            createIntent(this, project, exportedUrl, ExportFormat.PDF.buildFileName(name, false), ExportFormat.PDF, pages, downloadRequestId)
                    )
                }
            } else {
                // The file name carries the zip suffix when either zip flag is set. The notice
                // gains an extra wait line for 10 or more pages: 12 pages add it, 9 pages do not.
                service.onDownloadComplete(
                        intent, exportedUrl, format.buildFileName(name, zip || zipUnzip), format.buildUrl(url),
                        "${getString(R.string.downloading_file)} ${getString(R.string.check_your_notifications_for_requested_download)}${
                            when {
                                pages.size < 10 -> ""
                                else -> "\n${getString(R.string.this_may_take_a_while)}"
                            }
                        }"
                )
            }
        }

        /**
         * Checks that the source link is still reachable and acts on the response code: 200 posts
         * a conversion job, 403 may re-convert and re-upload a local PDF, and any other code
         * reports failure.
         */
        fun pingThenExport(
                url: String, name: String, intent: Intent, format: ExportFormat, project: Project, pages: IntArray,
                shareToPackage: String?, zip: Boolean, zipUnzip: Boolean, shouldSplit: Boolean,
                onDownloadComplete: OnDownload, service: PdfExportService, editor: SharedPreferences, downloadRequestId: String
        ) {
            pingForExistingLink(url, service, action = "PDF export") { _, _, responseCode ->
                when (responseCode) {
                    200 -> {
                        // Stores the download settings under the same key startExport uses, so the
                        // push or download handler can find them later; any format other than JPG,
                        // PNG or DOC maps to Format.PDF.
                        editor.putObjectDefault("prefsKeyShareAfterDownload_${format.buildUrl(url)}", OnDownload(
                                project, pages.toList(), shareToPackage,
                            when (format) {
                                ExportFormat.JPG -> Format.JPG
                                ExportFormat.PNG -> Format.PNG
                                ExportFormat.DOC -> Format.DOC
                                else -> Format.PDF
                            },
                            zip, zipUnzip, onDownloadComplete.printOrder, onDownloadComplete.setPassword
                        ))

                        // Form fields describe the user, account tier, environment and whether the
                        // server should push the result or return it in this response.
                        val apiParams = FormBody.Builder()
                                .add("token", userToken)
                                .add("hash", userHash)
                                .add("user_id", userId)
                                .add("environment", ServerUrls.environmentName)
                                .add("user_type", if (isPdfUnlocked) "premium" else "free")
                                .add("push", if (format.pushResult) "y" else "n")
                                .add("should_zip", if (zipUnzip) "y" else "n")
                                .add("pdf_file", url)

                        // The player id is sent only for pushed results, and only when one is
                        // known.
                        if (format.pushResult)
                            oneSignalPlayerId?.let { apiParams.add("player_id", it) }

                        // Image formats also tell the server which image extension to produce.
                        if (format == ExportFormat.JPG || format == ExportFormat.PNG)
                            apiParams.add("image_type", format.extension)

                        FirestarterK<JSONObject>(service, format.endpoint, apiParams.build(), ServerUrls.baseUrl, true) { response ->
                            val result = response.result
                            // A missing result body is reported as a processing failure for this
                            // name.
                            if (result == null) {
                                service.notifyMessage(intent, url, getStringWithArgs(R.string.failed_to_process_s, name))
                            } else if (format.pushResult) {
                                // Pushed results arrive later, so only show the queue progress for now
                                editor.putString("prefsKeyNameForUrl_$url", name)
                                // optInt already returns 0 when queue_size is absent; the catch
                                // covers any other failure with the same 0.
                                val queueSize = try {
                                    result.optInt("queue_size")
                                } catch (t: Throwable) {
                                    0
                                }
                                val notificationId = NotificationService.notificationId(url)
                                // Only users without the unlock get an upgrade action; using the
                                // notification id as request code keeps one distinct PendingIntent
                                // per source link.
                                val upgradeIntent = if (isPdfUnlocked) null else PendingIntent.getActivity(
                                        service, notificationId,
                                        AnkoInternals.createIntent(service, UpgradeActivity::class.java, "argReason" to "Convert faster", "item" to notificationId),
                                        pendingIntentFlags
                                )
                                // Shows a server-busy message based on the queue size; the builder
                                // block adds the upgrade button when an intent exists.
                                service.updateProgressNotification(url, getServerBusyMessage(queueSize), getStringWithArgs(R.string.processing_s, name)) {
                                    if (upgradeIntent != null)
                                        it.addAction(R.drawable.ic_trending_up_24dp, R.string.upgrade_for_faster_processing, upgradeIntent)
                                }
                            } else {
                                // The server may return url as an array, in which case the first
                                // element is used, or as a plain string; if neither is present,
                                // getString throws JSONException.
                                val urls = result.optJSONArray("url")
                                val exportedUrl = if (urls != null) urls.getString(0) else result.getString("url")
                                // The exported link is upgraded with toSecureUrl before it is
                                // downloaded or split.
                                exportAndNotify(
                                        shouldSplit, url, name, intent, format, project, pages, zip, zipUnzip,
                                        downloadRequestId, exportedUrl.toSecureUrl(), service
                                )
                            }
                        }
                    }
                    // 403 means the uploaded source is no longer accessible.
                    403 -> {
                        // Only raw local PDFs have a file that can be converted and uploaded
                        // again; other projects just fail.
                        if (!project.isRawPdf) {
                            service.notifyMessage(intent, url, getStringWithArgs(R.string.failed_to_process_s, name))
                        } else {
                            val file = File(project.path)

                            // Without the local file the user is asked to upload it again.
                            if (!file.exists()) {
                                service.notifyFromResource(
                                        null, url,
                                        service.getString(R.string.please_upload_the_file_again),
                                        R.string.the_selected_file_seems_to_be_missing,
                                        FileAction.UPLOAD_AGAIN
                                )
                            } else if (System.currentTimeMillis() - editor.getLong("prefsKeyLastReuploadForUrl_$url") < ServerUrls.s3PdfTtlMillis) {
                                // A re-upload for this link already happened within the storage
                                // lifetime, so another 403 is not solved by uploading again and
                                // the user is pointed to support instead.
                                service.notifyMessage(
                                        null, url,
                                        getStringWithArgs(
                                                R.string.something_went_wrong_please_contact_s,
                                                AppConfig.contactEmail
                                        ),
                                        action = FileAction.CONTACT
                                )
                            } else {
                                // The uploaded source has expired, so convert the local file again
                                updatePrefsKey(StringBuilder("prefsKeyLastReuploadForUrl_"), url, editor)
                                // A split small PDF uses the SPLIT_PDF action; otherwise the first
                                // action whose exportFormat matches is taken, and first throws
                                // NoSuchElementException if no action matches.
                                val index = when {
                                    format == ExportFormat.SMALL_PDF && shouldSplit -> PdfConvertService.Action.SPLIT_PDF
                                    else -> PdfConvertService.Action.values().first { it.exportFormat == format }
                                }

                                // Builds the PdfConvertService intent from the current export
                                // settings; shrink is set only for SMALL_PDF.
                                val refInt = AnkoInternals.createIntent(
                                        service, PdfConvertService::class.java,
                                        "index" to index.ordinal, "item" to (url ?: project.path),
                                        "PROJECT" to project.toJsonString(),
                                        "PAGES" to pages,
                                        "zip" to zip,
                                        "shrink" to (format == ExportFormat.SMALL_PDF),
                                        "SHARE_TO_PACKAGE" to shareToPackage
                                )

                                if (url != null) {
                                    // Flags the conversion as a re-upload of an existing link.
                                    refInt.putExtra("REUPLOADING", true)
                                }

                                service.startServiceCompat(refInt)
                                // Marks the link as checked after the re-conversion has been
                                // started.
                                service.markPinged(url, true)
                            }
                        }
                    }
                    else -> service.notifyMessage(intent, url, getStringWithArgs(R.string.failed_to_process_s, name))
                }

                false
            }
        }

        /**
         * Uploads with the requested flatten state and source link, then rebuilds the Project from
         * the new link, rewrites the PROJECT extra so later readers of this intent see the
         * uploaded project, and starts the export.
         */
        fun uploadAndExportFlatten(service: PdfExportService, intent: Intent, shouldFlatten: Boolean, srcUrl: String, editor: SharedPreferences, zipped: File?) {
            service.uploadPdf(intent, zipped, shouldFlatten, srcUrl, editor) { url ->
                val project = Project.projectFromUrl(url)
                intent.putExtra("PROJECT", project.toJsonString())
                service.startExport(intent, url, project)
            }
        }

        /**
         * Same as uploadAndExportFlatten but without flattening or a source link, and the PROJECT
         * extra in the intent is left unchanged.
         */
        fun uploadAndExport(service: PdfExportService, intent: Intent, prefs: SharedPreferences, zipped: File?) {
            service.uploadPdf(intent, zipped, false, null, prefs) { url ->
                val project = Project.projectFromUrl(url)
                service.startExport(intent, url, project)
            }
        }
    }

    val upgradeReasonText = "Convert bigger PDF"

    override val upgradeReason get() = upgradeReasonText

    /**
     * Set by handleIntent and startExport; the overrides below read it, so they give defaults
     * until it is set.
     */
    var format: ExportFormat? = null

    /**
     * True only for a raw local PDF in the free flavor whose format does not export all pages; a
     * null format makes the comparison false.
     */
    override fun isPathUploadAllowed() = projectIsLocal && format?.isExportedWithAllPages == false && isPdfFreeFlavor

    /**
     * Copied from project.isRawPdf in handleIntent and startExport, before isPathUploadAllowed is
     * checked.
     */
    var projectIsLocal: Boolean = false

    /**
     * Uses the upload icon while uploading and the system download icon during export.
     */
    override val notificationIcon get() = if (uploading) icon else android.R.drawable.stat_sys_download

    /**
     * Set to true by the upload branches of handleIntent and reset to false by startExport,
     * switching the icon and title.
     */
    var uploading = false

    /**
     * While not uploading, the title is the format's operation text, or a generic processing label
     * if no format is set yet.
     */
    override val uploadTitle: String get() = if (uploading) super.uploadTitle else format?.operationText ?: getString(R.string.processing)

    /**
     * Called when an upload finishes; if the PROJECT extra is missing or cannot be parsed,
     * startExport returns at once.
     */
    override fun uploadProcessedFile(url: String, path: String, name: String, index: Int, intent: Intent, sourceIntent: Intent?) =
            startExport(intent, url, intent.extras?.getJsonExtraFromBundle("PROJECT", object : TypeToken<Project>() {}))

    fun startExport(intent: Intent, url: String, project: Project?) {
        // Reset first so the notification switches from upload to export wording even when the
        // method returns early.
        uploading = false

        if (project == null)
            return

        projectIsLocal = project.isRawPdf

        val editor = prefs
        // NAME, PAGES and DOWNLOAD_REQUEST_ID are required; a missing one throws here.
        val name = intent.getStringExtra("NAME")!!

        // Unlike handleIntent, an invalid or missing FORMAT ordinal throws here instead of
        // returning.
        val format = ExportFormat.values()[intent.getIntExtra("FORMAT", -1)]
        val pages = intent.getIntArrayExtra("PAGES")!!
        val downloadRequestId = intent.getStringExtra("DOWNLOAD_REQUEST_ID")!!
        // Splitting is honoured only for SMALL_PDF, whatever the extra says.
        val shouldSplit = format == ExportFormat.SMALL_PDF && intent.getBooleanExtra("SPLIT_WHEN_DONE", false)
        val endpointPath = format.endpointPath
        // An empty JSON object counts as no saved settings, and a parse failure is logged and
        // treated the same way.
        val onDownloadComplete = try {
            editor.getString("prefsKeyShareAfterDownload_$downloadRequestId", null)
                    ?.takeIf { it != "{}" }
                    ?.fromJsonString(object : TypeToken<OnDownload>() {})
        } catch (t: Throwable) {
            logException(6, t)
            null
        }
        val shareToPackage = onDownloadComplete?.shareToPackage
        val zip = onDownloadComplete?.zip == true
        // Multi-page output is unzipped unless zip was requested or the format exports all pages.
        // A raw PDF with 3 pages gives true; a remote project exporting only page 4 gives false.
        val unzip = !zip && !format.isExportedWithAllPages && (if (project.isRawPdf) project.pages.size > 1 || project.pageCount > 1 else pages.size > 1)

        // Sorts in place, so OnDownload and every later user of this array see ascending pages:
        // [3, 1, 2] becomes [1, 2, 3].
        pages.sort()

        this.format = format

        // Indeterminate because the length of the server job is unknown.
        buildUploadNotification(url, name, indeterminate = true)

        val onDownload = OnDownload(
                project,
                pages.toList(),
                shareToPackage,
                when (format) {
                    ExportFormat.JPG -> Format.JPG
                    ExportFormat.PNG -> Format.PNG
                    ExportFormat.DOC -> Format.DOC
                    else -> Format.PDF
                },
                zip, unzip, onDownloadComplete?.printOrder, onDownloadComplete?.setPassword
        )

        // Logs an analytics event naming the export format.
        Analytics.logSimpleEvent("Export PDF as $format")

        // A local file that can be processed on the device ends the method here; if the file is
        // missing, the server path below is used.
        if (isPathUploadAllowed()) {
            val file = File(project.path)

            if (file.exists()) {
                val password = intent.getStringExtra("argNewPassword")
                val setPassword = intent.getBooleanExtra("argSetPassword", false)
                val flattenAnnotations = intent.getBooleanExtra("argFlattenAnnotations", false)
                val flattenRedactions = intent.getBooleanExtra("argFlattenRedactions", false)
                val flattenForms = intent.getBooleanExtra("argFlattenForms", false)

                val onExported = { files: Array<File>? ->
                    if (files != null) {
                        if (onDownload.shareToPackage == null) {
                            try {
                                for (exportedFile in files) {
                                    downloadManager.addCompletedDownload(
                                            exportedFile.name, format.operationText, true, mimeTypeOf(format.extension),
                                            exportedFile.path, exportedFile.length(), true
                                    )
                                }
                            } catch (t: Throwable) {
                                logException(6, t)
                            }
                        }

                        markPinged(url, true)
                        onDownload.execute(this, project.path, url, downloadRequestId, editor, files.map { it.path })
                        updatePrefsKey(StringBuilder("prefsKeyShareAfterDownload_"), downloadRequestId, editor)
                    } else {
                        notifyMessage(intent, url, getStringWithArgs(R.string.failed_to_process_s, name), action = FileAction.CONTACT)
                    }
                }

                return
            }
        }

        // Stored under format.buildUrl(url), which matches the default downloadRequestId from
        // createIntent.
        editor.putObjectDefault("prefsKeyShareAfterDownload_${format.buildUrl(url)}", onDownload)

        // One cache entry per source link and endpoint: link u and endpoint e give the key
        // prefsKeyExportedUrlForSourceUrlAndEndpoint_u_e.
        val secureUrlKey = "prefsKeyExportedUrlForSourceUrlAndEndpoint_%1\$s_%2\$s".format(url, endpointPath)
        val secureOrExportedUrl = editor.getString(secureUrlKey).toSecureUrl()

        if (secureOrExportedUrl.isNotEmpty()) {
            val currentMillis = System.currentTimeMillis()
            val lastConvertKey = "prefsKeyLastConversionForSourceUrlAndEndpoint_%1\$s_%2\$s".format(url, endpointPath)
            val lastConversionTimeForSourceUrlAndEndpointKey = currentMillis - editor.getLong(lastConvertKey)

            // A cached export younger than the storage lifetime is reused directly with no network
            // call.
            if (lastConversionTimeForSourceUrlAndEndpointKey < ServerUrls.s3PdfTtlMillis) {
                exportAndNotify(
                        shouldSplit = shouldSplit,
                        url = url,
                        name = name,
                        intent = intent,
                        format = format,
                        project = project,
                        pages = pages,
                        zip = zip,
                        zipUnzip = unzip,
                        downloadRequestId = downloadRequestId,
                        exportedUrl = secureOrExportedUrl,
                        service = this
                )

                return
            }
        }

        // An older cached export is checked first; any code other than 403 treats it as still
        // usable, while 403 falls back to a full conversion.
        if (secureOrExportedUrl.isNotEmpty()) {
            pingForExistingLink(secureOrExportedUrl, this, action = "PDF export") { _, _, responseCode ->
                if (responseCode != 403)
                    exportAndNotify(
                            shouldSplit, url, name, intent, format, project, pages, zip, unzip,
                            downloadRequestId, secureOrExportedUrl, this@PdfExportService
                    )
                else
                    pingThenExport(
                            url, name, intent, format, project, pages, shareToPackage, zip, unzip, shouldSplit,
                            onDownload, this@PdfExportService, editor, downloadRequestId
                    )

                false
            }

            return
        }

        // With no cached export, the source link is checked and converted.
        pingThenExport(
                url, name, intent, format, project, pages, shareToPackage, zip, unzip, shouldSplit,
                onDownload, this, editor, downloadRequestId
        )
    }

    /**
     * Entry point for each intent; an unknown FORMAT or an unreadable PROJECT ends handling
     * without a notification.
     */
    override fun handleIntent(intent: Intent) {
        val format = ExportFormat.values().getOrNull(intent.getIntExtra("FORMAT", -1)) ?: return
        this.format = format

        val editor = prefs
        val project = intent.extras?.getJsonExtraFromBundle("PROJECT", object : TypeToken<Project>() {}) ?: return
        projectIsLocal = project.isRawPdf
        // URL is required; an empty value means the project has only a local path.
        val url = intent.getStringExtra("URL")!!
        val flattenAnnotations = intent.getBooleanExtra("argFlattenAnnotations", false)
        val flattenRedactions = intent.getBooleanExtra("argFlattenRedactions", false)
        val flattenForms = intent.getBooleanExtra("argFlattenForms", false)
        val pages = intent.getIntArrayExtra("PAGES")!!

        // Sorting makes the page comparison below order-independent.
        pages.sort()

        // The local file has to be uploaded first when only some pages are exported or it must be flattened differently
        if (!isPathUploadAllowed() && project.isRawPdf && isPdfFreeFlavor &&
                (url.isEmpty() || url == project.path ||
                        !pages.contentEquals(project.pages.indices.toList().toIntArray()) ||
                        !(if (flattenAnnotations && flattenRedactions && flattenForms)
                            format == ExportFormat.SMALL_PDF && (isUrlModified("prefsKeyPdfModified_", url, editor) || editor.getBoolean("prefsKeyPdfFlattenedForUrl_$url"))
                        else
                            !flattenAnnotations && !flattenRedactions && !flattenForms))
        ) {
            // Upload first when there is no remote link, the selected pages differ from all pages
            // in order, or the flatten flags are mixed. All three flags pass only for a SMALL_PDF
            // already modified or flattened, and no flags always pass. For example, pages [0, 2]
            // of a 3-page project differ from [0, 1, 2], so the file is uploaded.
            uploading = true

            val exportFormat = ExportFormat.values()[intent.getIntExtra("FORMAT", -1)]
            // A copy is used so removing the remote item does not change the original intent.
            val uploadIntent = Intent(intent)

            // Drops a remote link from item so the upload works from the local file.
            if (uploadIntent.getStringExtra("item")?.startsWithHttp == true)
                uploadIntent.removeExtra("item")

            // A received file is converted off the main thread (flattening, page selection, and
            // dropping empty pages for non-PDF formats), then uploaded from the UI thread; without
            // a file the upload proceeds with null.
            upload(uploadIntent, null) { file ->
                if (file != null)
                    doAsyncLogged {
                        this@PdfExportService.convertFile(
                                file, project.password, flattenAnnotations = flattenAnnotations,
                                flattenRedactions = flattenRedactions, flattenForms = flattenForms, pages = pages?.toList(),
                                removeEmptyPages = exportFormat != ExportFormat.PDF && exportFormat != ExportFormat.SMALL_PDF
                        )
                        uiThread { uploadAndExport(it, uploadIntent, editor, null) }
                    }
                else
                    uploadAndExport(this, uploadIntent, editor, file)
            }
        } else if (!isPathUploadAllowed() && url.isNotEmpty() && url != project.path && project.isRawPdf && isPdfFreeFlavor &&
                (isUrlModified("prefsKeyPdfModified_", url, editor) ||
                        editor.getBoolean("prefsKeyPdfFlattenedForUrl_$url") != (flattenAnnotations && flattenRedactions && flattenForms))
        ) {
            // Second case: the source is already uploaded, but the local PDF was modified or its
            // flatten state differs from the requested one.
            uploading = true

            val flatten = flattenAnnotations && flattenRedactions && flattenForms
            val prefsEditor = editor.beginEdit()
            // Cached export links for this source are cleared and committed before uploading, so
            // startExport cannot reuse an export of the old file.
            prefsEditor.removeExportedUrlPrefs(url)
            prefsEditor.commit()

            upload(intent, null) { file ->
                if (file != null) {
                    // The file is re-converted only when the stored flatten state differs from the
                    // requested one; otherwise it is uploaded as received.
                    if (editor.getBoolean("prefsKeyPdfFlattenedForUrl_$url") != flatten)
                        doAsyncLogged {
                            this@PdfExportService.convertFile(
                                    file, project.password, flattenAnnotations = flatten,
                                    flattenRedactions = flatten, flattenForms = flatten
                            )
                            uiThread { uploadAndExportFlatten(it, intent, flatten, url, editor, null) }
                        }
                    else
                        uploadAndExportFlatten(this, intent, flatten, url, editor, file)
                } else
                    uploadAndExportFlatten(this, intent, flatten, url, editor, file)
            }
        } else {
            // No re-upload is needed, so the export starts at once, using the local path when the
            // link is empty.
            startExport(intent, url.ifEmpty { project.path }, project)
        }
    }
}
