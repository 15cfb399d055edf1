/*
 * Turns a download request for a project's pages into a server-rendered file. handleDownloadIntent
 * reads the intent extras and posts a form to the submitorder/downloadfromeditor endpoint. It
 * hands the first returned URL to pingDownload, which polls it until the file is ready and then
 * routes it to PdfExportService, to a share with App.WATTPAD or App.WATTPAD_BETA, or to
 * onDownloadComplete. A retry intent carrying argUrlString skips the form post and goes straight
 * to pingDownload. Delayed sharing lives in companion-level state (pendingUri, delayedProjectId,
 * delayedPageId, delaySharing) shared by all instances; while any of the first three is set, the
 * notification overrides hold the file's uri back, and handleDelayedIntent later cancels,
 * re-delays or releases it under a lock on the companion.
 */
package com.dorderio.app.network

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.dorderio.app.RedirectActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Margins
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.applyPageSize
import com.dorderio.app.utilities.canDownloadFreePdf
import com.dorderio.app.utilities.fetchCreditNoCallback
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.app.utilities.shareToWithDefaults
import com.dorderio.app.utilities.toIntPixels
import com.dorderio.app.utilities.toSecureUrl
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toJsonWithType
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.display.getBoolean
import app.display.getDefaultPreferences
import app.display.getStringRes
import app.display.getStringWithArgs
import app.display.putObjectDefault
import app.callbacks2.AppConfig
import app.model.FileUploadEvent
import app.model.Page
import app.model.PrintOrder
import com.dorderio.app.utilities.ViewUtils
import app.core.logError
import okhttp3.FormBody
import org.json.JSONArray
import java.util.UUID

/**
 * The FileDownloadService hooks are overridden below so that printing requests use their own keys
 * and a pending delayed share can suppress notifications.
 */
class DownloadProjectService : FileDownloadService() {
    /**
     * Target page dimensions for a share destination; width and height are in unit, and pageId is
     * the id of the cached section they came from, or 0 for the built-in fallback.
     */
    class PageSize(
        val width: Float,
        val height: Float,
        val unit: String,
        val pageId: Long
    ) {
        /**
         * Two sizes match when both width and height come out as the same integer pixel count
         * through toIntPixels, so a size given in another unit can still match.
         */
        fun matches(page: Page) =
            toIntPixels(unit, width) == toIntPixels(page.unit, page.width.toFloat()) &&
                    toIntPixels(unit, height) == toIntPixels(page.unit, page.height.toFloat())
        /**
         * Does nothing and yields null when activity is null; otherwise it forwards this size and
         * pageId to applyPageSize for the given page.
         */
        fun applyTo(activity: Activity?, project: Project, pageIndex: Int) =
            activity?.applyPageSize(project, pageIndex, width, height, unit, pageId)
    }

    companion object {
        /**
         * Uri of a finished download held back while sharing is delayed; buildNotification sets
         * it, and handleDelayedIntent and the share branch of pingDownload read it under the
         * companion lock.
         */
        var pendingUri: String? = null

        /** Cleared when the upgrade screen is opened from a download's notification. */
        var pendingRestart: Boolean = false

        /** The extras that ask for a smaller, a split or a zipped download. */
        const val SHRINK = "shrink"
        const val SPLIT = "split"
        const val ZIP = "zip"

        /**
         * Set to the generated file's URL when the share branch finds that same request still held
         * in pendingUri; handleDownloadIntent resets it to null before each new server request.
         */
        var retryUrl: String? = null

        /**
         * Project and page of a pending single-page delayed share; together with pendingUri they
         * decide noDelayedSharing, so all three must be null for notifications to show normally.
         */
        var delayedProjectId: String? = null
        var delayedPageId: Long? = null

        /**
         * Process-wide flag read by isNotDelayed; createDownloadIntent resets it, and
         * putShareExtras and handleDownloadIntent overwrite it from their arguments.
         */
        var delaySharing = false

        /**
         * Only the two App.WATTPAD packages get a size; any other package yields null, and
         * putShareExtras then adds no width or height extras.
         */
        fun findPageSize(packageName: String): PageSize? =
            when {
                packageName == App.WATTPAD.packageName || packageName == App.WATTPAD_BETA.packageName -> {
                    // Takes the first cached section whose name holds the lowercase App.WATTPAD
                    // name and that has a unit; if there is none, every field falls back, giving
                    // 512 by 800 px with pageId 0.
                    val section = Cache.getSections().find { it.name.contains(App.WATTPAD.toLowerCaseName()) && it.unit != null }
                    PageSize(
                        width = section?.width ?: 512f,
                        height = section?.height ?: 800f,
                        unit = section?.unit ?: "px",
                        pageId = section?.id ?: 0L
                    )
                }
                else -> null
            }

        /**
         * Format travels as its ordinal and is read back with Format.values(), so the enum order
         * must match on both sides. Resetting delaySharing means a plain download clears any
         * earlier delayed-share request.
         */
        fun createDownloadIntent(context: Context, project: Project, format: Format, quality: String, transparent: Boolean, pages: IntArray?) = run {
            delaySharing = false
            ViewUtils.createIntent(
                context,
                DownloadProjectService::class.java,
                arrayOf(
                    "project" to project.toJsonString(),
                    "format" to format.ordinal,
                    "quality" to quality,
                    "transparent" to transparent,
                    "pages" to pages
                )
            )
        }

        /**
         * Call after createDownloadIntent, which resets delaySharing; this sets it again from the
         * argument.
         */
        fun putShareExtras(intent: Intent, packageName: String, delaySharing: Boolean) = run {
            this.delaySharing = delaySharing

            intent
                .putExtra("share_to_package", packageName)
                .putExtra("delay_sharing", delaySharing)
                .apply {
                    // Converted to integer pixels here; handleDownloadIntent uses these instead of
                    // the first page's own size whenever they are above zero.
                    findPageSize(packageName)?.let { pageSize ->
                        putExtra("width", toIntPixels(pageSize.unit, pageSize.width))
                        putExtra("height", toIntPixels(pageSize.unit, pageSize.height))
                    }
                }
        }

        /**
         * autoBleed defaults to true exactly when bleed is null. bleed_type is always written, so
         * any intent passed through here makes handleDownloadIntent send bleed=y and add the
         * margins to requestId.
         */
        fun putMarginExtras(intent: Intent, bleed: Margins? = null, slug: Margins? = null, autoBleed: Boolean = bleed == null) =
            intent
                .putExtra("bleed_type", if (autoBleed) "auto" else "manual")
                .putExtra("bleed", bleed)
                .putExtra("slug", slug)
    }

    /**
     * Uris whose held share was cancelled through clearDelayedSharing(alsoIgnore = true).
     */
    val ignoredUris = mutableListOf<String>()

    /**
     * An ignored uri counts as cancelled once: removing it returns true and skips the base class,
     * and a later call for the same uri falls through to super.cancelUpload.
     */
    override fun cancelUpload(uri: String) = ignoredUris.remove(uri) || super.cancelUpload(uri)

    /**
     * Set per request in handleDownloadIntent: printing when a print_order extra is present,
     * sharing when a share target package is given, and pageCount from the pages array.
     */
    var printing = false
    var sharing = false
    var pageCount = 0

    /**
     * Printing requests swap in their own cancel and progress keys; all others keep the base keys.
     */
    override val cancelKey get() =
        if (printing)
            "cmdPrintPdfDownloadFail"
        else
            super.cancelKey

    override val progressKey get() =
        if (printing)
            "cmdPrintPdfDownloadProgress"
        else
            super.progressKey

    /**
     * Example: sharing a 12-page request gives the preparing text and the sharing-window text,
     * then a new line with the several-minutes notice; with fewer than 10 pages that last line is
     * left out.
     */
    override val statusFooter get() = buildString {
        append(getStringRes(R.string.preparing_file)).append(' ')
        if (sharing)
            append(getStringRes(R.string.a_sharing_window_will_appear_soon))
        else
            append(getStringRes(R.string.check_your_notifications_for_requested_download))
        if (pageCount >= 10)
            append('\n').append(getStringRes(R.string.this_will_take_several_minutes))
    }

    /**
     * Printing requests use no prefs key.
     */
    override val prefsKey get() =
        if (printing)
            null
        else
            super.prefsKey

    /**
     * Reads the companion flag, so it reflects whichever request last set delaySharing.
     */
    override fun isNotDelayed() = !delaySharing

    /**
     * Requests of 10 or more pages replace the base wait text.
     */
    override fun getWaitMessage() =
        if (pageCount < 10)
            super.getWaitMessage()
        else
            getStringRes(R.string.this_will_take_several_minutes)

    fun noDelayedSharing() =
        delayedProjectId == null && delayedPageId == null && pendingUri == null

    /**
     * While a delayed share is pending, no message is shown. Instead the delayed state is dropped
     * without marking the uri ignored, and the task is finished.
     */
    override fun notifyMessage(
        intent: Intent?,
        uri: String,
        text: String,
        details: String?,
        actionType: FileAction?,
        pendingIntent: PendingIntent?,
        configure: ((NotificationCompat.Builder) -> Unit)?
    ) {
        if (noDelayedSharing()) {
            super.notifyMessage(intent, uri, text, details, actionType, pendingIntent, configure)
        } else {
            clearDelayedSharing(alsoIgnore = false)
            finishTask(uri, true)
        }
    }

    override fun buildNotification(
        uri: String,
        text: String,
        progress: Int,
        isFinished: Boolean,
        isOngoing: Boolean,
        indeterminateWhenOngoing: Boolean,
        autoCancelWhenFinished: Boolean,
        forAuth: Boolean,
        notificationBuilder: NotificationCompat.Builder
    ): NotificationCompat.Builder {
        // While sharing is delayed, the uri is kept back instead of being shown
        if (!noDelayedSharing()) {
            // The uri is kept as pendingUri so handleDelayedIntent can release it later; a
            // cancelled uri ends its task instead.
            if (!isCancelled(uri)) {
                pendingUri = uri
            } else {
                finishTask(uri, true)
            }
        } else {
            super.buildNotification(uri, text, progress, isFinished, isOngoing, indeterminateWhenOngoing, autoCancelWhenFinished, forAuth, notificationBuilder)
        }
        // The passed builder is returned in both branches; it is left untouched while sharing is
        // delayed.
        return notificationBuilder
    }

    override fun notifyUploadSuccess(
        uri: String,
        text: String,
        details: String?,
        actionType: FileAction?,
        pendingIntent: PendingIntent?,
        whileOngoing: Boolean,
        autoCancelWhenFinished: Boolean,
        configure: ((NotificationCompat.Builder) -> Unit)?
    ) {
        // Same gate as notifyMessage, but the delayed state is left in place so the held uri can
        // still be released.
        if (noDelayedSharing())
            super.notifyUploadSuccess(uri, text, details, actionType, pendingIntent, whileOngoing, autoCancelWhenFinished, configure)
        else
            finishTask(uri, true)
    }

    /**
     * Resets the delayed project, page and uri. With alsoIgnore false, it returns the held uri to
     * the caller. With alsoIgnore true, it returns null, adds the held uri to ignoredUris so the
     * next cancelUpload on it reports cancelled, and calls setDelayed(true) and
     * clearDelayedQueue(true).
     */
    fun clearDelayedSharing(alsoIgnore: Boolean): String? {
        val heldUri = pendingUri
        val uriToRemove = if (alsoIgnore) null else heldUri
        delayedProjectId = null
        delayedPageId = null
        pendingUri = null
        if (alsoIgnore) {
            setDelayed(true)
            heldUri?.let { ignoredUris += it }
            clearDelayedQueue(true)
        }
        return uriToRemove
    }

    fun downloadPdf(project: Project, url: String, filePath: String, format: ExportFormat, pages: IntArray, uri: String, merge: Boolean = false) {
        // The current task is finished first and the same uri is passed on, so PdfExportService
        // carries on the download under that key.
        finishTask(uri, true)
        startServiceCompat(PdfExportService.createIntent(this, project, url, filePath, format, pages, uri, merge))
    }

    /**
     * Order matters here. The state read by the overrides is set before any early return, and the
     * delay gate, the cancel request, the null checks and the retry path are all tested before the
     * server request is built.
     */
    override fun handleDownloadIntent(intent: Intent) {
        val project = intent.extras?.getJsonExtraFromBundle("project", object : TypeToken<Project>() {})
        // Format comes from its ordinal, as written by createDownloadIntent.
        val format = Format.values()[intent.getIntExtra("format", -1)]
        val quality = intent.getStringExtra("quality")!!
        val transparent = intent.getBooleanExtra("transparent", false)
        val zip = intent.getBooleanExtra("zip", false)
        val shrink = intent.getBooleanExtra("shrink", false)
        val split = intent.getBooleanExtra("split", false)
        val pages = intent.getIntArrayExtra("pages")
        val width = intent.getIntExtra("width", 0)
        val height = intent.getIntExtra("height", 0)
        val bleedType = intent.getStringExtra("bleed_type")
        val bleed = intent.getSerializableExtra("bleed") as? Margins
        val slug = intent.getSerializableExtra("slug") as? Margins
        val printOrder = intent.extras?.getJsonExtraFromBundle("print_order", object : TypeToken<PrintOrder>() {})
        val shareToPackage = intent.getStringExtra("share_to_package")
        val delaySharing = intent.getBooleanExtra("delay_sharing", false)

        // Asks the server for one archive when several JPG or PNG pages are requested without zip;
        // for example, PNG pages [0, 2] with zip false give merge2 true and is_zip=y.
        val merge2 = !zip && (pages?.size ?: 0) > 1 && (format == Format.JPG || format == Format.PNG)

        // A print order's id wins. Otherwise the key joins the project id and every option, so
        // identical requests share one notification and prefs key. Without a project, it falls
        // back to this service's toString().
        val requestId =
            printOrder?.id ?:
            if (project != null)
                    project.encodedId +
                    format.toString() +
                    quality.toString() +
                    transparent +
                    pages?.joinToString() +
                    shrink +
                    split +
                    bleedType?.let { bleedType -> bleedType + bleed + slug }
            else
                toString()

        // Sorted in place before the first page is picked and before the contiguity test below.
        pages?.sort()

        // Set before the early returns so the key, footer and wait-text overrides see this
        // request's values.
        DownloadProjectService.delaySharing = delaySharing
        this.sharing = shareToPackage != null
        this.printing = printOrder != null
        this.pageCount = pages?.size ?: 0

        // A delayed share of a non-PDF format stops here unless exactly one page is requested,
        // matching the single-page check in handleDelayedIntent.
        if (delaySharing && format.downloadFormat != "pdf" && (pages?.size ?: 0) != 1)
            return

        // Cancelling a delayed share drops the held uri and marks it ignored instead of
        // downloading anything.
        if (intent.getBooleanExtra("cancel_delayed_sharing", false)) {
            clearDelayedSharing(true)
            return
        }

        if (project == null) {
            logError(Exception("No project set for download"))
            finishTask(requestId, true)
            return
        }

        if (pages == null || pages.isEmpty()) {
            logError(Exception("No pages set for download"))
            finishTask(requestId, true)
            return
        }

        // A retry intent, built in the server callback below with argUrlString and item, reuses
        // the generated URL and its requestId and marks the attempt as a retry.
        if (intent.hasExtra("argUrlString")) {
            val url = intent.getStringExtra("argUrlString")!!
            val uri2 = intent.getStringExtra("item")!!
            pingDownload(
                intent, project, format, zip, shrink, split, pages, url, shareToPackage,
                delaySharing, printOrder, uri2, true
            )
            return
        }

        // Stores what to do with the finished file, including merge2 and the share target, under a
        // key derived from requestId.
        getPrefs().putObjectDefault(
            "prefsKeyShareAfterDownload_$requestId",
            OnDownload(project, pages.toList(), shareToPackage, format, zip, merge2, printOrder)
        )

        // The first requested page after sorting supplies the unit, the default size and the
        // delayed page id.
        val page = project.pages[pages.first()]

        // Only delayed shares record the project and page, which makes noDelayedSharing false from
        // here on.
        delayedProjectId = if (delaySharing) project.encodedId else null
        delayedPageId = if (delaySharing) page.id else null
        retryUrl = null

        // Positive width or height extras from putShareExtras override the page's own size.
        val widthPx = if (width > 0)
                width
            else
                toIntPixels(page.unit, page.width.toFloat())
        val heightPx = if (height > 0)
                height
            else
                toIntPixels(page.unit, page.height.toFloat())
        // Indices with no page map to null and are dropped by filterNotNull in the form.
        val pagesToDownload = pages.map { project.pages.getOrNull(it)?.id }

        // cmyk and outline_fonts follow printing, which was set from print_order above; bleed is y
        // whenever any bleed_type was given.
        val requestBody = FormBody.Builder()
            .add("book_id", project.encodedId)
            .add("forced_transparency", if (transparent) "y" else "n")
            .add("bleed", if (bleedType != null) "y" else "n")
            .add("cmyk", if (printing) "y" else "n")
            .add("outline_fonts", if (printing) "y" else "n")
            .add("is_zip", if (zip || merge2) "y" else "n")
            .add("format", format.downloadFormat)
            .add("quality", quality)
            .add("width", widthPx.toString())
            .add("height", heightPx.toString())
            .add("initial[unit]", page.unit)
            .add("has_library", if (getDefaultPreferences().getBoolean("prefsKeyLibraryUnlocked")) "y" else "n")
            .add("design_ids", pagesToDownload.filterNotNull().toJsonWithType(object : TypeToken<List<Long>>() {}))
            .apply {
                // Sorted pages with no gaps are sent as a one-based range, otherwise as a
                // one-based list. Example: [2, 3, 4] has size 3 = 4 - 2 + 1, giving start_page 3
                // and end_page 5; [1, 4] has size 2 against 4, giving pages [2, 5].
                if (pages.size == pages.last() - pages.first() + 1) {
                    add("start_page", (pages.first() + 1).toString())
                    add("end_page", (pages.last() + 1).toString())
                } else {
                    add("pages", pages.map { it + 1 }.toJsonWithType(object : TypeToken<List<Int>>() {}))
                }

                bleedType?.let { add("bleed_type", it) }
                // Each margin sends its string form as the amount, plus its unit.
                bleed?.let { add("bleed_amount", it.toString()); add("bleed_unit", it.unit) }
                slug?.let { add("slug_amount", it.toString()); add("slug_unit", it.unit) }
            }
            .build()

        // The notification can be dismissed unless the project is a PDF and free PDF downloads are
        // not allowed.
        buildUploadNotification(requestId, project.title, ongoing = true, dismiss = !project.isPdf || canDownloadFreePdf())

        // The callback runs once the server answers and reads result.result as an array of URLs.
        FirestarterK<JSONArray>(this, "submitorder/downloadfromeditor", requestBody) { result ->
            val jaUrls = result.result as JSONArray?

            if (cancelUpload(requestId))
                // A cancelled request, or one whose held uri was ignored, stops here without any
                // notification.
                return@FirestarterK

            // A missing or empty array is a failure. A 403 on a restricted PDF gets an upgrade
            // prompt, whose activity request code and item both use requestId's notification id;
            // any other failure gets a plain message.
            if (jaUrls == null || jaUrls.length() <= 0) {
                if (project.isPdf && result.status == 403 && !canDownloadFreePdf()) {
                    notifyMessage(
                        intent = null,
                        uri = requestId,
                        text = getStringRes(R.string.upgrade_your_pdf_editor_for_unlimited_imports_and_downloads),
                        actionType = FileAction.UPGRADE,
                        pendingIntent = PendingIntent.getActivity(
                            this,
                            NotificationService.notificationId(requestId),
                            ViewUtils.createIntent(
                                this,
                                UpgradeActivity::class.java,
                                arrayOf(
                                    "argReason" to "Download PDF",
                                    "item" to NotificationService.notificationId(requestId)
                                )
                            ),
                            pendingIntentFlags
                        )
                    )
                } else {
                    notifyMessage(intent, requestId, getStringWithArgs(R.string.failed_to_download_s, project.title))
                }
                return@FirestarterK
            }

            // Only the first URL is used.
            val url = jaUrls.getString(0).toSecureUrl()
            // The copy carries the URL and requestId, so a retry from the failure notification
            // enters the argUrlString branch and skips the server request.
            val intentX = Intent(intent).apply { putExtra("argUrlString", url); putExtra("item", requestId) }

            pingDownload(
                intentX, project, format, zip, shrink, split, pages, url, shareToPackage,
                delaySharing, printOrder, requestId, false
            )

            // The request's notification is dismissed; pingDownload shows its own notification
            // keyed by the URL.
            dismissNotification(requestId)
        }
    }

    /**
     * requestId keys the task and the cancel checks, url keys this stage's notifications, and
     * fromRetry only changes the failure notification.
     */
    fun pingDownload(
        retryIntent: Intent,
        project: Project,
        format: Format,
        zip: Boolean,
        shrink: Boolean,
        split: Boolean,
        pages: IntArray,
        url: String,
        shareToPackage: String?,
        delaySharing: Boolean,
        printOrder: PrintOrder?,
        requestId: String,
        fromRetry: Boolean
    ) {
        // A cancelled delayed share does not start polling.
        if (delaySharing && cancelUpload(requestId))
            return

        val name = url.substringAfterLast('/')
        // The allowed time grows with page count; for example, 5 pages give 80 + 50 = 130.
        val timeout = 80 + 10 * pages.size
        // A PDF beyond the free limit; its progress notifications cannot be dismissed.
        val restrictedDownload = project.isPdf && !canDownloadFreePdf()

        buildUploadNotification(url, name, ongoing = true, dismiss = !restrictedDownload)

        // With delayed sharing, pinging also stops once the request has been cancelled
        val keepPinging: NotificationService.(String) -> Boolean =
            if (delaySharing)
                ({ this@DownloadProjectService.keepPingingFilter(this, it) && !this@DownloadProjectService.cancelUpload(requestId) })
            else
                keepPingingFilter

        pingForLinkThatIsGenerating(
            url, this, timeout,
            keepPinging,
            onConnectionTrouble = { _, length -> buildUploadNotification(url, getStringRes(length), ongoing = true, dismiss = !restrictedDownload) },
            completion = { _, isFinished, isNetworkAvailable ->
                if (isFinished) {
                    // Credit is refreshed after a restricted download unless the free-downloads
                    // pref is already set.
                    if (restrictedDownload && !getDefaultPreferences().getBoolean("prefsKeyFreePdfDownloads"))
                        fetchCreditNoCallback()

                    // Branches are tried in order, and a zip request skips the first three. DOC,
                    // and PDF with shrink or split, go to PdfExportService; shrink wins over
                    // split, and split is then passed as merge.
                    if (!zip && format == Format.DOC) {
                        downloadPdf(project, url, name, ExportFormat.DOC, pages, requestId)
                    } else if (!zip && format == Format.PDF && shrink) {
                        downloadPdf(project, url, name, ExportFormat.SMALL_PDF, pages, requestId, split)
                    } else if (!zip && format == Format.PDF && split) {
                        downloadPdf(project, url, name, ExportFormat.PDF, pages, requestId)
                    } else if (shareToPackage == App.WATTPAD.packageName || shareToPackage == App.WATTPAD_BETA.packageName) {
                        // Takes the companion lock that handleDelayedIntent also uses, so
                        // pendingUri cannot change between these checks.
                        synchronized(com.dorderio.app.network.DownloadProjectService) {
                            when {
                                // The held uri is this request, so the URL is stored for later
                                // instead of being shared now.
                                pendingUri == requestId || pendingUri == url -> {
                                    retryUrl = url
                                }
                                // Another request's uri is held, so nothing is shared.
                                pendingUri != null -> {
                                }
                                else -> {
                                    // With nothing held, a finished progress event is posted under
                                    // finishedKey when that is not null, then the URL is shared to
                                    // the matching package.
                                    finishedKey?.let {
                                        postNotification(
                                            it,
                                            FileUploadEvent(it, url, 0, 100, false, false, getStringRes(R.string.processing) + "\n" + name)
                                        )
                                    }
                                    shareToWithDefaults(if (shareToPackage == App.WATTPAD.packageName) App.WATTPAD else App.WATTPAD_BETA, toShare = url)
                                }
                            }
                            // The task ends in all three cases.
                            finishTask(requestId, true)
                        }
                    } else {
                        // Every other request finishes through onDownloadComplete. Its status text
                        // is built like statusFooter, but it says the file is downloading when not
                        // sharing and uses a different long-wait line.
                        onDownloadComplete(retryIntent, url, name, requestId,
                            buildString {
                                if (sharing) {
                                    append(getStringRes(R.string.preparing_file)).append(' ')
                                    append(getStringRes(R.string.a_sharing_window_will_appear_soon))
                                } else {
                                    append(getStringRes(R.string.downloading_file)).append(' ')
                                    append(getStringRes(R.string.check_your_notifications_for_requested_download))
                                }
                                if (pageCount >= 10)
                                    append('\n').append(getStringRes(R.string.this_may_take_a_while))
                            }
                        )
                    }

                    // The URL's progress notification is removed once the file is ready, whichever
                    // branch ran.
                    dismissNotification(url)
                } else {
                    // On failure, the message is keyed by the URL and carries retryIntent; the
                    // network hint is added only when no network was available.
                    notifyMessage(
                        retryIntent, url,
                        getStringWithArgs(R.string.failed_to_download_s, name) +
                        (if (isNetworkAvailable)
                            ""
                        else
                            "\n" + getStringRes(R.string.please_check_your_internet_connection_and_try_again)),
                        actionType = if (fromRetry && isNetworkAvailable) FileAction.CONTACT else null,
                        configure = { notificationBuilder ->
                            if (fromRetry && isNetworkAvailable) {
                                // Only a failed retry with network gets a contact action; it opens
                                // RedirectActivity on the report-issue target, using a random
                                // request code.
                                notificationBuilder.addAction(
                                    R.drawable.ic_send_24dp,
                                    getStringWithArgs(R.string.contact_s, AppConfig.supportEmail),
                                    PendingIntent.getActivity(
                                        this@DownloadProjectService,
                                        NotificationService.notificationId(UUID.randomUUID().toString()),
                                        ViewUtils.createIntent(
                                            this@DownloadProjectService,
                                            RedirectActivity::class.java,
                                            arrayOf(
                                                "index" to RedirectTarget.REPORT_ISSUE.ordinal,
                                                "item" to "download_timeout"
                                            )
                                        ),
                                        pendingIntentFlags
                                    )
                                )
                            }
                        }
                    )
                }
            }
        )
    }

    /**
     * Runs under the same lock as the share branch of pingDownload. An intent is handled here only
     * when it names the single page of the pending delayed share and a uri is held; every other
     * valid intent is queued.
     */
    override fun handleDelayedIntent(intent: Intent) {
        synchronized(com.dorderio.app.network.DownloadProjectService) {
            val project = intent.extras?.getJsonExtraFromBundle("project", object : TypeToken<Project>() {})
            val pages = intent.getIntArrayExtra("pages")

            if (project == null) {
                logError(Exception("No project set for download"))
                finishTask(intent.toString(), true)
            } else if (pages == null || pages.isEmpty()) {
                logError(Exception("No pages set for download"))
                finishTask(intent.toString(), true)
            } else if (pages.size == 1 && delayedProjectId == project.encodedId && delayedPageId == project.pages[pages.single()].id && pendingUri != null) {
                // cancel_delayed_sharing drops the held uri and adds it to ignoredUris.
                if (intent.getBooleanExtra("cancel_delayed_sharing", false)) {
                    clearDelayedSharing(alsoIgnore = true)
                } else if (intent.getBooleanExtra("delay_sharing", false)) {
                    // A further delayed request keeps the held uri and sets the companion flag
                    // again.
                    delaySharing = true
                    setDelayed(false)
                } else {
                    // Otherwise the held share is released. sharing and pageCount drive the
                    // footer, and the returned uri, non-null because this branch required
                    // pendingUri, becomes the key of a new ongoing notification.
                    sharing = true
                    pageCount = pages.size
                    val shareToPackage = clearDelayedSharing(alsoIgnore = false)!!
                    buildUploadNotification(shareToPackage, project.title, ongoing = true,
                        dismiss = !project.isPdf || canDownloadFreePdf()
                    )
                }
            } else {
                // Non-matching intents wait in the base class queue.
                queue.offer(intent)
            }
        }
    }
}
