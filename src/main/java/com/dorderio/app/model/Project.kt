/*
 * Models one design, either filled by Gson from server JSON through the serialized names or built
 * by the companion's createProject as a raw PDF kept on the device, with its details stored in
 * shared preferences. Nullable backing fields are read through getters that store and return an
 * empty value in place of null. Derived flags such as the viewer URL, privacy, sharing and
 * read-only combine these fields with the current user's state. Preview pings run in background
 * tasks that share the companion's pingCache: a URL is marked before polling, polling stops once
 * the mark is removed, and the outcome is posted as a cmdOnTheFlyJpegIsNowThere event. Deletion,
 * privacy changes and link creation run as FirestarterK requests whose callbacks update this
 * object and the activity, and the companion keeps the last edited project in preferences and in a
 * dynamic launcher shortcut.
 */
package com.dorderio.app.model

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import android.os.SystemClock

import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.utilities.clearPdfData
import com.dorderio.app.utilities.companyIdForApi
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.filterJsonObjects
import com.dorderio.app.utilities.hasPdfEditor
import com.dorderio.app.utilities.isBusinessUser
import com.dorderio.app.utilities.isLimitedUser
import com.dorderio.app.utilities.isLinkAvailable
import com.dorderio.app.utilities.isPremiumUser
import com.dorderio.app.utilities.pdfEditingEnabled
import com.dorderio.app.utilities.pingUntilAvailable
import com.dorderio.app.utilities.replaceImageSize
import com.dorderio.app.utilities.showCantProcessRequestAlert
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userIdentifier
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alertCompat
import org.jetbrains.anko.doAsync
import com.dorderio.core.util.fromJsonSafe
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import app.core.copyToClipboardWithLabel
import app.core.decrypt
import app.core.logError
import app.core.logException
import app.core.logThrowable
import app.core.logVerbose
import app.core.md5
import app.core.startsWithHttp

import app.dialogs.Hosts as ServerUrls


import app.model.AppInfo
import app.model.Campaign
import app.model.Page
import com.dorderio.app.model.PageState
import com.dorderio.app.model.ProjectFormat
import app.model.ProjectPermission

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

import app.display.getPrefStringForKey

import okhttp3.FormBody

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject

import app.display.getBoolean
import app.display.getLong
import com.dorderio.core.util.getObject
import app.display.getString
import app.display.putBoolean
import app.display.putObject
import app.display.putString
import app.display.remove
import app.display.stringRes

import org.jetbrains.anko.notificationManager

/**
 * Extends Campaign; the overrides below map Campaign's app info, status, page state and campaign
 * id onto this class's ad, badgeCount, pageState and folderId fields.
 */
class Project : Campaign {
    /**
     * Transient, so Gson neither reads nor writes it; updateStatus sets it to an import or
     * conversion progress and getStatus returns it.
     */
    @Transient @JvmField var badgeCount: Int? = null
    @Transient @JvmField var pageState: PageState? = null
    @KeepName private var bleed: RectF? = null
    /**
     * The Campaign id: getCampaignId and setCampaignId read and write it, and createProject fills
     * it from the folder id stored for the PDF's path.
     */
    @SerializedName("folder") private var folderId: Long = 0L
    /**
     * The numeric server id, used in the permission URLs of deleteOnServer, while the design URL
     * itself uses encodedId.
     */
    @SerializedName("id") var projectId: Long = 0L
        private set
    @SerializedName("format") var format: String? = null
    /**
     * The first choice of findProjectFormat; createProject fills it from the format stored for the
     * path.
     */
    @SerializedName("project_format") private var projectFormat: ProjectFormat? = null
    /**
     * Null means the creator is unknown, which isCreatedByCurrentUser treats as the current user.
     */
    @SerializedName("created_by_id") private var createdById: Long? = null
    @SerializedName("created_at") var createdAt: Long = 0L
        private set
    @SerializedName("updated_at") var updatedAt: Long = 0L
        private set
    @KeepName var mustReload = false
    /**
     * isReadOnly looks in this list for a permission held by the current user; a null list counts
     * as holding none.
     */
    @SerializedName("permissions") var permissions: MutableList<ProjectPermission>? = null
    @KeepName var originalPath: String? = null
    /**
     * When true and the user is the creator outside a business account, showDeleteDialog offers to
     * leave the design instead of deleting it.
     */
    @KeepName private var otherAdmins = false
    @SerializedName("apply_animation_all_pages") var isApplyAnimationAllPages = false
    @SerializedName("apply_duration_all_pages") var isApplyDurationAllPages = false
    @SerializedName("is_public") var isPublic = false
    @SerializedName("rawPdf") var isRawPdf: Boolean = false
    @SerializedName("is_sharable") private var isSharable = false
    @KeepName private var slug: RectF? = null
    @SerializedName("is_team_shared") var isTeamShared = false
    /**
     * Null stands for unknown; the printSettings setter and setCreatedWithoutOpening write it.
     */
    @SerializedName("is_printable") var isPrintable: Boolean? = null
    /**
     * This flag and the other nullable problem flags below count only when true: hasProblems
     * treats null as no problem.
     */
    @SerializedName("has_missing_fonts") private var hasMissingFonts: Boolean? = null
    @SerializedName("has_missing_format") private var hasMissingFormat: Boolean? = null
    /**
     * Chooses the warning dialog in showDeleteDialog when the user is the only creator.
     */
    @KeepName private var warnOfNonApprovedAdmins: Boolean = false
    @SerializedName("is_being_processed") private var isBeingProcessed: Boolean? = null
    @SerializedName("is_broken") private var isBroken: Boolean? = null
    @SerializedName("is_pdf") var isPdf: Boolean = false
    @SerializedName("name") private var _title: String? = ""
    @SerializedName("description") private var _description: String? = ""
    @SerializedName("encoded_id") private var _encodedId: String? = ""
    @SerializedName("master_bucket") private var _masterBucket: String? = ""
    /**
     * -1 means no template; hasTemplate and isTemplateProject compare against it.
     */
    @SerializedName("template") var templateId: Long = -1L
    @SerializedName("pages") private var _pages: MutableList<Page>? = ArrayList()
    /**
     * Empty means no private link is known, so viewerUrlOrDefault falls back; setViewerUrl stores
     * the link that generatelink returns.
     */
    @SerializedName("viewer_url") private var viewerUrl: String = ""
    @KeepName @SerializedName("path") private var _path: String? = ""
    @KeepName @SerializedName("password") private var _password: String? = ""

    // Gson may leave these fields null, so the getters fall back to an empty value
    val masterBucket: String
        get() {
            if (_masterBucket == null) _masterBucket = ""
            return _masterBucket!!
        }

    /**
     * Returns the stored list itself, so callers that add or remove pages change this project; a
     * null list is replaced by a new stored ArrayList.
     */
    val pages: MutableList<Page>
        get() {
            if (_pages == null) _pages = ArrayList()
            return _pages!!
        }

    /** A project from a list, which lacks its pages: it is fetched again before use. */
    val isIncomplete: Boolean get() = pages.isEmpty()

    /** A project not stored on the server yet: its previews are kept in no cache. */
    val isTemporary: Boolean get() = encodedId.isEmpty()

    /**
     * Both this and isOnTheFly mirror isTemporary, so each is true exactly when encodedId is empty
     * or null.
     */
    val noImageCache: Boolean get() = isTemporary

    val isOnTheFly: Boolean get() = isTemporary

    /** Whether the animation panel's choice applies to every page, and its duration. */
    var applyAnimationAllPages: Boolean
        /**
         * The JVM names keep these accessors apart from the ones of the is-prefixed properties,
         * whose setters would otherwise have the same name setApplyAnimationAllPages.
         */
        @JvmName("getApplyAnimationAllPagesValue") get() = isApplyAnimationAllPages
        @JvmName("setApplyAnimationAllPagesValue") set(value) { isApplyAnimationAllPages = value }

    var applyDurationAllPages: Boolean
        @JvmName("getApplyDurationAllPagesValue") get() = isApplyDurationAllPages
        @JvmName("setApplyDurationAllPagesValue") set(value) { isApplyDurationAllPages = value }

    /** Makes the preview of page [pageNum] (from 1) load again: pending pings end, cached images go. */
    fun reloadPage(pageNum: Int) {
        // Page numbers start at 1, so the index is pageNum - 1; a number outside the list, such as
        // 0, returns without doing anything.
        val page = pages.getOrNull(pageNum - 1) ?: return
        // Clearing the marks first makes any running waitForPingedImage loop for this page return
        // false at its next cycle.
        cancelPendingPings(pageNum, page)
        // Invalidates the thumbnail at each of the three size segments so the next load of any of
        // them fetches it again.
        listOf("/344/", "/877/", "/1754/").forEach { com.dorderio.core.util.picasso.invalidate(page.thumbnailUrl.replaceImageSize(it)) }
    }

    val encodedId: String
        get() {
            if (_encodedId == null) _encodedId = ""
            return _encodedId!!
        }

    val description: String
        get() {
            if (_description == null) _description = ""
            return _description!!
        }

    val password: String get() {
        if (_password == null) _password = ""
        return _password!!
    }

    val path: String get() {
        if (_path == null) _path = ""
        return _path!!
    }

    val pageCount get() = pages.size
    /** The id of the design in brand/companies/{company}/designs/{id}. */
    val designId get() = encodedId
    /**
     * Order of choice: a stored viewer URL, then for raw PDFs the encodedId (a URL or file path
     * set by createProject), then the default viewer URL.
     */
    val viewerUrlOrDefault get() = if (this.viewerUrl.isNotEmpty()) this.viewerUrl else if (this.isRawPdf) encodedId else this.defaultViewerUrl
    val defaultViewerUrl get() = if (this.isRawPdf) "" else (if (isBusinessUser) ServerUrls.businessHomeUrl else ServerUrls.homeUrl).replace("//", "//viewer.") + encodedId
    /**
     * Holds for a raw PDF that createProject built with an empty url, where encodedId and path are
     * both the file path and no viewer URL is stored.
     */
    val isRawPdfAtPath get() = isRawPdf && path == viewerUrlOrDefault
    val isTemplateProject get() = isBusinessUser && templateId != -1L
    val isNotRawPdf get() = !isRawPdf
    /**
     * && binds tighter than ||, so hasPdfEditor alone is enough; otherwise the project must be a
     * PDF and PDF editing must be enabled.
     */
    val isPdfEditable get() = hasPdfEditor || isPdf && pdfEditingEnabled
    /**
     * The flag is stored per encodedId in userPrefs by setCreatedWithoutOpening; raw PDFs always
     * yield false.
     */
    val isCreatedWithoutOpening get() = !isRawPdf && userPrefs.getBoolean("userPrefsKeyProjectCreatedWithoutOpening_$encodedId")
    val isPrivate get() = !isPublic && !isTeamShared
    /**
     * Limited users may share only when they are also premium users, and only the creator may
     * share.
     */
    val canShare get() = isSharable && (!isLimitedUser || isPremiumUser) && !isRawPdf && isCreatedByCurrentUser
    val hasProblems get() = isBroken == true || isBeingProcessed == true || hasMissingFormat == true || hasMissingFonts == true
    /**
     * A page counts as having content when it has content, a positive sourceId, a source or a
     * non-empty attributes collection.
     */
    val hasPagesWithContent get() = pages.any { it.content != null || (it.sourceId ?: 0L) > 0L || it.source != null || !it.attributes.isNullOrEmpty() }
    val hasTemplate get() = templateId != -1L
    /**
     * A userId that does not parse as a Long gives null, which never equals a known creator id, so
     * such a project counts as someone else's.
     */
    val isCreatedByCurrentUser get() = createdById?.let { it == userId.toLongOrNull() } ?: true

    /** A workspace design that the user neither made nor was given a permission on. */
    val isReadOnly get() = isBusinessUser && !isCreatedByCurrentUser && permissions?.any { it.userId == userId.toLongOrNull() } != true

    /** Set on a design made in the company, such as one created from a template. */
    @Transient var isCompanyProject: Boolean = false

    /**
     * Transient, so it is never written to or read from JSON.
     */
    @Transient var isFromTemplate: Boolean = false

    /** The design's details as the server gives them for printing (an empty object once fetched without any); they set isPrintable. */
    @Transient var printSettings: JSONObject? = null
        set(value) {
            // The object is stored as given, and isPrintable changes only when the key is present,
            // so an empty object leaves it as it was.
            field = value
            if (value?.has("is_printable") == true) isPrintable = value.optBoolean("is_printable")
        }

    /** A PDF design from a list, without its pages: it is fetched in full before it is viewed. */
    val isPdfStub get() = isPdf && !isRawPdf && isIncomplete

    /** The id of the file that a PDF design was made from. */
    @SerializedName("source_id") var sourceId: String? = null

    /** The size of the cover, the first page's; null without pages, so there is no cover to load. */
    val size: Size? get() = pages.firstOrNull()?.let { Size(it.width, it.height) }

    /** The cover may show an older state: made without the editor, or changed after its first page was drawn. */
    val isPreviewStale get() = isCreatedWithoutOpening || (pages.firstOrNull()?.lastMod ?: updatedAt) < updatedAt

    /** Has the server draw the cover again, once, and pings until it is there (cmdOnTheFlyJpegIsNowThere). */
    fun generatePreview(context: Context) {
        // add returns false when the encodedId is already in the set, so a repeated call starts no
        // second ping; the ping is for page 1.
        if (com.dorderio.app.activity.main.ProjectViewHolder.generatingPreviews.add(encodedId))
            pingAndNotifyForPage(context)
    }

    /** Keeps the progress of a running import or conversion of this PDF as its status, null when there is none. */
    fun updateStatus() {
        // The import status is tried before the conversion status, and the first key that yields a
        // progress wins; "{}" stands for no status and is skipped.
        badgeCount = listOf("prefsKeyPdfImportStatus", "prefsKeyConvertStatus").firstNotNullOfOrNull { key ->
            com.dorderio.app.utilities.prefs.getString(key, null)?.takeIf { it != "{}" }?.fromJsonSafe(object : TypeToken<app.model.FileUploadEvent>() {})
                ?.takeIf { it.inProgress && (it.uri == viewerUrlOrDefault || it.uri == path || it.uri == originalPath) }?.progress
        }
    }

    /** Downloads the file of a raw PDF to its path when it is missing there and the PDF has a web address. */
    fun requestDownload() {
        val url = viewerUrlOrDefault
        // All four must hold: a raw PDF, an http address, a known path and no file at that path
        // yet.
        if (isRawPdf && url.startsWithHttp && path.isNotEmpty() && !File(path).exists())
            doAsync {
                try {
                    com.dorderio.app.utilities.httpClient.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { response ->
                        if (response.isSuccessful)
                            // Creates missing parent folders and copies the body into the file; an
                            // unsuccessful response writes nothing.
                            File(path).apply { parentFile?.mkdirs() }.outputStream().use { response.body!!.byteStream().copyTo(it) }
                    }
                } catch (t: Throwable) {
                    // Removes a partly written file so that the exists check of a later call sees
                    // it missing and downloads again.
                    File(path).delete()
                    logThrowable(5, t)
                }
            }
    }

    /**
     * Same value as hasPagesWithContent.
     */
    val hasPagesWithoutImages get() = hasPagesWithContent
    /**
     * Needs a resolved format as well as both the bleed and the slug.
     */
    val hasBleedAndSlug get() = findProjectFormat != null && bleed != null && slug != null
    /**
     * The first page's thumbnail at the "/877/" size segment, or null without pages.
     */
    val coverUrl: String? get() = pages.firstOrNull()?.adjustSizePath("/877/")

    /**
     * Set on the blank project that stands for an ad in a projects list: the ad and its position.
     */
    @Transient @JvmField var ad: AppInfo? = null
    @Transient @JvmField var adIndex: Int? = null

    override fun getAppInfo(): AppInfo? = ad
    override fun getStatus(): Int? = badgeCount
    override fun setCampaignId(campaignId: Long) { folderId = campaignId }
    override fun getPageState(): PageState? = pageState
    override fun getCampaignId(): Long = folderId

    /**
     * Without a first page coverUrl is also null, so the result is null in that case.
     */
    fun getPageValue(size: String): String? {
        val firstPage = pages.firstOrNull()
        return if (firstPage != null) firstPage.adjustSizePath(size) else coverUrl?.replaceImageSize(size)
    }

    /**
     * page counts from 1 and projectPage defaults to that page; a given Page pings its thumbnail,
     * and with no Page only page 1 falls back to the cover URL.
     */
    fun pingAndNotifyForPage(context: Context, page: Int = 1, projectPage: Page? = pages.getOrNull(page - 1)) {
        if (projectPage != null) {
            val url = projectPage.thumbnailUrl
            // put returns the earlier value, so only the call that newly marks a URL starts a
            // loop; concurrent calls for the same URL share it.
            if (pingCache.put(url, true) != true) {
                logVerbose("ABOUT TO PING FOR MISSING IMAGE $url")

                // Asks the server to draw the page when its lastMod is unset or more than 2
                // minutes old, or when the project was made without the editor.
                if (isOlderThan(projectPage.lastMod, 2f) || isCreatedWithoutOpening)
                    generateJpegOnTheFly(context, page)

                // Released by the background task so that it does not keep the context alive while pinging
                var contextRef: Context? = context
                doAsync {
                    val pingContext = contextRef!!
                    contextRef = null

                    // Starts polling at cycle 1; true means the URL answered while still marked.
                    if (waitForPingedImage(pingContext, projectPage, url, page, 1)) {
                        uiThread {
                            logVerbose("IMAGE IS NOW READY AFTER PING $url")
                            // The page's projectId and a true flag tell listeners the image is
                            // ready; the page id travels in the delay slot, and the event posts
                            // with no delay.
                            Event("cmdOnTheFlyJpegIsNowThere", projectPage.projectId, flag = true, delay = projectPage.id).post(0L)
                        }
                    } else if (pingCache.remove(url) == true) {
                        uiThread {
                            Event("cmdOnTheFlyJpegIsNowThere", projectPage.projectId, flag = false, delay = projectPage.id).post(0L)
                        }
                    }
                }
            }
        } else if (page == 1) {
            // A "null" string built into the URL counts as missing; a URL that is already marked
            // returns early, so no second loop starts.
            var imageUrlString: String? = coverUrl

            if (imageUrlString != null && imageUrlString != "null") {
                if (pingCache[imageUrlString] == true)
                    return
            } else {
                imageUrlString = pages.firstOrNull()?.thumbnailUrl
                if (imageUrlString != null) {
                    if (pingCache[imageUrlString] == true)
                        return
                    generateJpegOnTheFly(context, 1)
                }
            }

            logVerbose("ABOUT TO PING FOR MISSING IMAGE $imageUrlString")

            // Same rule as isOlderThan(createdAt, 3f): for a project created 200 seconds ago, 200
            // / 60 ≈ 3.33 > 3, so the cover is requested again.
            if (isCreatedWithoutOpening || createdAt <= 0L || (((System.currentTimeMillis() / 1000 - createdAt).toFloat().also { logVerbose("diff: $it") }) / 60).also { logVerbose("diff in mis: $it") } > 3f)
                generateJpegOnTheFly(context, 1)

            // Here the URL is marked inside the background task, so the earlier checks of the mark
            // do not stop two calls that start close together.
            doAsync {
                val url = imageUrlString
                if (url != null)
                    pingCache[url] = true

                if (url == null) {
                    logException(Exception("Can't get the url to ping for project: $encodedId"))
                } else if (pingUntilAvailable(url) == true) {
                    uiThread {
                        logVerbose("IMAGE IS NOW READY $url")
                        // Cover events carry the encodedId, while page events carry the page's
                        // projectId.
                        Event("cmdOnTheFlyJpegIsNowThere", encodedId, flag = true, delay = pages.firstOrNull()?.id).post(0L)
                    }
                } else if (pingCache.remove(url) == true) {
                    uiThread {
                        Event("cmdOnTheFlyJpegIsNowThere", encodedId, flag = false, delay = pages.firstOrNull()?.id).post(0L)
                    }
                }
            }
        }
    }

    /**
     * Blocks its thread with sleeps, so it must run off the main thread, as in
     * pingAndNotifyForPage; it returns false as soon as the URL's mark is gone. Cycles 1 to 9 each
     * check the link and sleep 5 seconds before the next, and cycle 10 returns false, so it waits
     * at most about 45 seconds.
     */
    fun waitForPingedImage(context: Context, projectPage: Page, url: String, page: Int, cycle: Int): Boolean {
        if (pingCache[url] != true)
            return false

        logVerbose("Check cycle: $cycle, image: $url")

        if (cycle < 10) {
            // On the third cycle, after about 10 seconds, the page is requested again if its
            // lastMod is unset or more than 3 minutes old.
            if (cycle == 3 && isOlderThan(projectPage.lastMod, 3f))
                generateJpegOnTheFly(context, page)

            // || short-circuits, so an available link returns true at once without sleeping.
            return isLinkAvailable(url) || run {
                SystemClock.sleep(5000)
                waitForPingedImage(context, projectPage, url, page, cycle + 1)
            }
        }

        return false
    }

    /**
     * Equal when same instance, same encodedId, or both raw PDFs with the same path; two projects
     * with empty encodedIds also compare equal.
     */
    override fun equals(other: Any?): Boolean = this === other ||
            encodedId == (other as? Project)?.encodedId ||
            (isRawPdf && (other as? Project)?.let { it.isRawPdf && path == it.path } ?: false)
    /**
     * Raw PDFs hash by path and others by encodedId, matching the two equality rules above.
     */
    override fun hashCode() = if (isRawPdf) path.hashCode() else encodedId.hashCode()

    /**
     * pending takes the result of the last removal in each branch, so the log line runs when that
     * removal found a mark.
     */
    fun cancelPendingPings(pageNum: Int = 1, page: Page? = pages.getOrNull(pageNum - 1)) {
        val pending = if (page != null) {
            pingCache.remove(page.thumbnailUrl.replaceImageSize("/344/"))
            pingCache.remove(page.thumbnailUrl.replaceImageSize("/877/"))
            pingCache.remove(page.thumbnailUrl.replaceImageSize("/1754/"))
        } else if (pageNum == 1)
            coverUrl?.let {
                pingCache.remove(it)
                pingCache.remove(it.replaceImageSize("/344/"))
            } else false

        if (pending == true)
            logVerbose("PING CANCELLED FOR ${page?.thumbnailUrl ?: coverUrl}")
    }

    fun setBleed(bleed: RectF?) {
        this.bleed = bleed
    }

    fun setDescription(description: String) {
        _description = description
    }

    override fun getTitle(): String {
        if (_title == null) _title = ""
        return _title!!
    }

    /**
     * Outside a business account a private link is asked for: an existing one is copied at once,
     * otherwise the server makes one first. In every other case the default viewer URL is copied.
     */
    fun copyLinkToClipboard(activity: ToolbarActivity, usePrivateLink: Boolean) {
        if (!isBusinessUser && usePrivateLink) {
            if (viewerUrlOrDefault != defaultViewerUrl) // There is a private link
                copyToClipboardWithLabel(activity, viewerUrlOrDefault, getTitle(), R.string.project_link_copied_to_clipboard, R.string.error)
            else {
                // A weak reference keeps the pending request from holding the activity; the
                // callback reads it again and skips the UI when it is gone.
                val activityRef = WeakReference(activity)
                activity.showProgress(R.string.processing)
                FirestarterK<String>(activity, "generatelink", FormBody.Builder()
                        .add("id", encodedId)
                        .build()) {
                    val code = it.status
                    val result = it.result
                    // Logged as a failure only when the status is not 200 and the response also
                    // reports no success.
                    if (code != 200 && !it.success) {
                        logError(Exception("Failed to generate private link for pid: $encodedId, status: $code, result: $result"))
                    } else if (result != null) {
                        setViewerUrl(result)
                        activityRef.get().updateProjectCaches(this)
                    }

                    // The copy or the error message runs only when the activity still exists and
                    // hideProgress returns true.
                    if (activityRef.get()?.hideProgress() == true) {
                        if (result != null)
                            activityRef.get()?.let { currentActivity ->
                                copyToClipboardWithLabel(currentActivity, viewerUrlOrDefault, getTitle(), R.string.project_link_copied_to_clipboard, R.string.error)
                            }
                        else
                            showRequestError(activityRef.get())
                    }
                }
            }
        } else
            copyToClipboardWithLabel(activity, defaultViewerUrl, getTitle(), R.string.project_link_copied_to_clipboard, R.string.error) // public link
    }

    fun setProjectFormat(projectFormat: ProjectFormat?) {
        this.projectFormat = projectFormat
    }

    /**
     * A raw PDF is removed locally at once and returns null with no dialog. Otherwise one dialog
     * is chosen in order: archive for business users or non-creators, leave for shared creators, a
     * warning for unconfirmed co-creators, else permanent deletion.
     */
    fun showDeleteDialog(activity: ToolbarActivity): AlertDialog? {
        val dialog = if (isRawPdf) {
            clearPdfData(viewerUrlOrDefault)
            activity.deleteAndNotify(this)

            // Stops any download service from holding back sharing for the removed file.
            DownloadProjectService.delaySharing = false

            val notificationIdentifier = NotificationService.notificationId(viewerUrlOrDefault)
            val openRunningServices = NotificationService.runningServices
            // A running service is asked through an intent to cancel its own notification;
            // otherwise the notification is cancelled directly. The same is done for the PDF
            // export service below.
            if (openRunningServices.contains(DownloadProjectService::class.java.name))
                activity.startServiceCompat(activity.intentFor<DownloadProjectService>("NotificationService:Internal:CANCEL_NOTIFICATION" to notificationIdentifier))
            else
                activity.notificationManager.cancel(notificationIdentifier)

            val notificationIdentifier2 = NotificationService.notificationId(viewerUrlOrDefault)
            if (openRunningServices.contains(PdfExportService::class.java.name))
                activity.startServiceCompat(activity.intentFor<PdfExportService>("NotificationService:Internal:CANCEL_NOTIFICATION" to notificationIdentifier2))
            else
                activity.notificationManager.cancel(notificationIdentifier2)

            null
        } else {
            if (isBusinessUser || !isCreatedByCurrentUser) {
                activity.alertCompat(R.string.would_you_like_to_archive_the_selected_project_q, R.string.archive_project_q) {
                    positiveButton(R.string.archive) { deleteOnServer(activity) }
                    negativeButton(android.R.string.cancel) { }
                }
            } else if (otherAdmins) {
                activity.alertCompat(R.string.therefore_you_cannot_delete_it_permanently_remove_yourself_q, R.string.you_are_not_the_sole_creator) {
                    positiveButton(R.string.remove) { removeYourselfAsCoCreatorAndFromTableView(activity) }
                    if (!isPrivate)
                        // Making the design private is offered only when it is not already
                        // private.
                        neutralPressed(R.string.make_private) { makeProjectPrivateOnServer(activity) }
                    negativeButton(android.R.string.cancel) { }
                }
            } else if (warnOfNonApprovedAdmins) {
                activity.alertCompat(R.string.one_or_more_co_desygners_has_not_confirmed_status, R.string.please_note) {
                    positiveButton(R.string.action_delete) { deleteOnServer(activity) }
                    if (!isPrivate)
                        neutralPressed(R.string.make_private) { makeProjectPrivateOnServer(activity) }
                    negativeButton(android.R.string.cancel) { }
                }
            } else {
                activity.alertCompat(R.string.project_deletion_is_permanent_are_you_sure_q, R.string.delete_project_q) {
                    positiveButton(R.string.action_delete) { deleteOnServer(activity) }
                    if (!isPrivate && !isRawPdf)
                        neutralPressed(R.string.make_private) { makeProjectPrivateOnServer(activity) }
                    negativeButton(android.R.string.cancel) { }
                }
            }
        }

        // Returns null for raw PDFs, since no dialog was built; otherwise shows the dialog with
        // content descriptions on its delete and make-private buttons.
        return dialog?.showAlertWithButtonDescriptions(projects.button.delete.INSTANCE.key, neutralContentDescription = projects.button.makePrivate.INSTANCE.key)
    }

    fun setMasterBucket(masterBucket: String) {
        _masterBucket = masterBucket
    }

    /**
     * @param activity If set, shows the progress and the request errors.
     * @param context Runs the requests and removes the project from the cache once deleted.
     */
    fun deleteOnServer(activity: ToolbarActivity? = null, context: Context? = activity) {
        activity?.showProgress(R.string.processing)

        // An id that does not parse counts as 0, the value treated as unknown.
        val currentUserId = userId.toLongOrNull() ?: 0L

        if (isCreatedByCurrentUser) {
            // Positional format arguments: %1$s is the company id and %2$s the encodedId; the
            // permission URLs below use %2$d with the numeric projectId.
            FirestarterK<Any>(context, "brand/companies/%1\$s/designs/%2\$s".format(companyIdForApi, encodedId),
                    baseUrl = ServerUrls.brandApiUrl,
                    method = MethodType.DELETE) {
                activity?.hideProgress()

                if (it.status == 204) {
                    iToastRes(activity, R.string.finished)
                    if (context != null)
                        context.deleteAndNotify(this)
                } else if (activity != null) {
                    showCantProcessRequestAlert(activity)
                }
            }
        } else if (currentUserId != 0L) {
            FirestarterK<JSONArray>(context, "brand/companies/%1\$s/designs/%2\$d/permissions".format(companyIdForApi, projectId),
                    baseUrl = ServerUrls.brandApiUrl) { permissionsResult ->
                val collaborationPermissionId = permissionsResult.result?.let { array ->
                    filterJsonObjects(array) { it.optLong("user") == currentUserId }.firstOrNull()
                }?.optLong("id") ?: 0L

                if (collaborationPermissionId != 0L) {
                    FirestarterK<Any>(context, "brand/companies/%1\$s/designs/%2\$d/permissions/%3\$d".format(companyIdForApi, projectId, collaborationPermissionId),
                            JSONObject().put("id", collaborationPermissionId).toRequestBody(),
                            baseUrl = ServerUrls.brandApiUrl,
                            method = MethodType.DELETE) {
                        activity?.hideProgress()

                        if (it.status == 204) {
                            iToastRes(activity, R.string.finished)
                            if (context != null)
                                context.deleteAndNotify(this)
                        } else if (activity != null) {
                            showCantProcessRequestAlert(activity)
                        }
                    }
                } else {
                    activity?.hideProgress()
                    if (activity != null)
                        showCantProcessRequestAlert(activity)
                }
            }
        } else {
            // The retry happens only once the user id parses as non-zero, so it cannot come back
            // to this branch.
            fetchUserDetails(context) { _, _ ->
                if ((userId.toLongOrNull() ?: 0L) != 0L)
                    deleteOnServer(activity, context)
                else {
                    activity?.hideProgress()
                    if (activity != null)
                        showCantProcessRequestAlert(activity)
                }
            }
        }
    }

    /**
     * Sends a PATCH that clears both public and team sharing; on status 200 the same flags are
     * cleared here, so isPrivate becomes true before the caches are updated.
     */
    fun makeProjectPrivateOnServer(activity: ToolbarActivity) {
        activity.showProgress(R.string.processing)

        val joProject = JSONObject()
                .put("is_public", false)
                .put("is_team_shared", false)

        FirestarterK<JSONObject>(activity, "brand/companies/%1\$s/designs/%2\$s".format(companyIdForApi, encodedId),
                joProject.toRequestBody(),
                baseUrl = ServerUrls.brandApiUrl,
                method = MethodType.PATCH) {
            activity.hideProgress()

            if (it.status == 200) {
                iToastRes(activity, R.string.finished)
                isPublic = false
                isTeamShared = false

                activity.updateProjectCaches(this)
            } else {
                showErrorMessage(activity, R.string.could_not_change_privacy)
            }
        }
    }

    fun removeYourselfAsCoCreatorAndFromTableView(activity: ToolbarActivity) {
        activity.showProgress(R.string.processing)

        // Two requests in order: the first starts a deletion and returns a delete_token, without
        // which progress is hidden and nothing else happens.
        FirestarterK<JSONObject>(activity, "inkive/delete/$encodedId", FormBody.Builder()
                .add("action", "start")
                .build()) { joToken ->
            if (joToken.result?.has("delete_token") == true) {
                // The token is sent as the name of a form field with the value "1", next to the
                // design id and the user identifier.
                FirestarterK<JSONObject>(activity, "friends/unsetinkedself", FormBody.Builder()
                        .add("inkive_id", encodedId)
                        .add("id", "$userIdentifier:2")
                        .add(joToken.result!!.getString("delete_token"), "1")
                        .build()) {
                    activity.hideProgress()

                    if (it.result?.optBoolean("success") == true) {
                        iToastRes(activity, R.string.finished)
                        activity.deleteAndNotify(this)
                    } else {
                        showCantProcessRequestAlert(activity)
                    }
                }
            } else {
                activity.hideProgress()
            }
        }
    }

    /**
     * The empty callback ignores the outcome; pageNum counts from 1.
     */
    fun generateJpegOnTheFly(context: Context, pageNum: Int) {
        FirestarterK<Any>(context, "design/generatejpegonthefly/$encodedId/$pageNum") { }
    }

    fun setPassword(password: String) {
        this._password = password
    }

    fun setPath(path: String) {
        this._path = path
    }

    fun setEncodedId(encodedId: String) {
        _encodedId = encodedId
    }

    fun setViewerUrl(viewerUrl: String) {
        this.viewerUrl = viewerUrl
    }

    fun setSlug(slug: RectF?) {
        this.slug = slug
    }

    fun getPageImageUrl(pageId: Long): String {
        // The format is chosen by the first dot-separated part of masterBucket; getValue throws
        // NoSuchElementException when the map has no format for that part.
        val urlFormat = ServerUrls.imageUrlFormats.getValue(masterBucket.split('.').dropLastWhile { it.isEmpty() }.first())
        // The URL is the formatted bucket, the "/877/" size segment, the encodedId, then the MD5
        // of the page id as a .jpg name.
        return urlFormat.format(masterBucket) + "/877/" + encodedId + "/" + md5(pageId.toString()) + ".jpg"
    }

    /**
     * The stored format wins; otherwise pages are scanned from last to first and the first one
     * whose format name matches a cached section key gives the format, else null.
     */
    val findProjectFormat: ProjectFormat?
        get() {
            var found = projectFormat
            if (found == null) {
                val iterator = pages.listIterator(pages.size)
                while (iterator.hasPrevious()) {
                    val formatName = iterator.previous().getFormatName(this, true)
                    found = Cache.getSections().firstOrNull { it.key == formatName }
                    if (found != null)
                        break
                }
            }
            return found
        }

    override fun setTitle(title: String) {
        _title = title
    }

    /**
     * Scans pages from last to first and stops at the first name that is a cached section key; if
     * none matches, the name from the first page, which may be unknown or null, is returned.
     */
    fun resolveFormat(): String? {
        var resolved = format
        if (resolved == null) {
            val iterator = pages.listIterator(pages.size)
            while (iterator.hasPrevious()) {
                resolved = iterator.previous().getFormatName(this, true)
                if (resolved != null && Cache.getSections().any { it.key == resolved })
                    break
            }
        }
        return resolved
    }

    fun setCreatedWithoutOpening(value: Boolean) {
        if (value) {
            // Within the first minute after createdAt, printability is reset to unknown.
            if (!isOlderThan(createdAt, 1f))
                isPrintable = null
            // Turning the flag off removes the key, which isCreatedWithoutOpening reads the same
            // way as false.
            userPrefs.putBoolean("userPrefsKeyProjectCreatedWithoutOpening_$encodedId", value)
        } else
            userPrefs.remove("userPrefsKeyProjectCreatedWithoutOpening_$encodedId")
    }

    /**
     * Times are in seconds; unset times (0 or less) count as old. For a time 150 seconds ago and a
     * limit of 2, 150 / 60 = 2.5 > 2, so the result is true.
     */
    fun isOlderThan(time: Long, minutesLimit: Float) =
            time <= 0L || (((System.currentTimeMillis() / 1000L - time).toFloat().also { logVerbose("diff: $it") }) / 60).also { logVerbose("diff in mins: $it") } > minutesLimit

    companion object {
        /**
         * Shared by all Project instances and keyed by image URL; a true entry means a ping loop
         * is running, and removing it stops that loop. A concurrent map is used because the
         * background tasks and the UI thread both change it.
         */
        @JvmField
        val pingCache: MutableMap<String, Boolean> = ConcurrentHashMap()

        /**
         * Maps the path to its stored URL, or the path itself, builds the project, and records its
         * viewer URL at the front of the stored PDF list when it is new, then updates the caches.
         */
        fun projectFromPath(path: String, context: Context? = null, prefs: SharedPreferences = userPrefs,
                            name: String = ""): Project {
            val url = prefs.getString("prefsKeyUrlForPath_$path", path)!!
            val project = if (name.isEmpty()) projectFromUrl(url) else projectFromUrl(url, name)
            val urls = prefs.getObject("prefsKeyPdfUrls", object : TypeToken<MutableList<String>>() {})

            if (!urls.contains(project.viewerUrlOrDefault)) {
                urls.add(0, project.viewerUrlOrDefault)
                prefs.putObject("prefsKeyPdfUrls", urls, object : TypeToken<List<String>>() {})
                context.updateProjectCaches(project)
            }
            return project
        }

        /**
         * Defaults come from preferences: the name stored for the URL, and for http URLs the
         * stored file path, otherwise the URL itself as the path.
         */
        fun projectFromUrl(url: String,
                           name: String = getPrefStringForKey("prefsKeyNameForUrl_", url, userPrefs),
                           path: String = if (url.startsWithHttp) getPrefStringForKey("prefsKeyPdfFilePathForUrl_", url, userPrefs) else url,
                           original: String? = ""): Project =
                createProject(url, name, path, original)

        fun createProject(url: String, name: String, path: String, original: String?): Project {
            val project = Project()
            val prefs = userPrefs
            // An original of "" means the stored original path is looked up; null is not "" and so
            // stays null.
            val originalPath = if (original != "") original else prefs.getString("prefsKeyOriginalPathForPath_$path", null)

            // With an original given, a stored PDF whose recorded original matches it lends its
            // path, so one original maps to one local copy; otherwise the given path is used.
            val knownPath = if (!original.isNullOrEmpty()) {
                prefs.getObject("prefsKeyPdfUrls", object : TypeToken<List<String>>() {}).firstOrNull {
                    prefs.getString("prefsKeyOriginalPathForPath_" + (if (it.startsWithHttp) getPrefStringForKey("prefsKeyPdfFilePathForUrl_", it, prefs) else it)) == original
                }?.let {
                    if (it.startsWithHttp) getPrefStringForKey("prefsKeyPdfFilePathForUrl_", it, prefs) else it
                } ?: path
            } else path

            // The encodedId is the URL, or the path when the URL is empty, and the title falls
            // back to the file name of that path.
            project.setEncodedId(if (url.isEmpty()) knownPath else url)
            project.setTitle(if (name.isEmpty()) File(knownPath).name else name)
            project.setPath(knownPath)
            project.originalPath = originalPath
            project.setPassword(prefs.getString("prefsKeyPdfPasswordForPath_$knownPath").decrypt())
            project.setCampaignId(prefs.getLong("prefsKeyPdfFolderIdForPath_$knownPath"))

            val formatKey = "prefsKeyPdfFormatForPath_$knownPath"
            // Format, bleed and slug are each read from preferences keyed by path; "{}" means
            // none, and a failed parse is logged and gives null.
            project.setProjectFormat(try {
                prefs.getString(formatKey, null)?.let {
                    if (it != "{}") it.fromJsonSafe(object : TypeToken<ProjectFormat>() {}) else null
                }
            } catch (t: Throwable) {
                logThrowable(6, t)
                null
            })

            val bleedKey = "prefsKeyPdfBleedForPath_$knownPath"
            project.setBleed(try {
                prefs.getString(bleedKey, null)?.let {
                    if (it != "{}") it.fromJsonSafe(object : TypeToken<RectF>() {}) else null
                }
            } catch (t: Throwable) {
                logThrowable(6, t)
                null
            })

            val slugKey = "prefsKeyPdfSlugForPath_$knownPath"
            project.setSlug(try {
                prefs.getString(slugKey, null)?.let {
                    if (it != "{}") it.fromJsonSafe(object : TypeToken<RectF>() {}) else null
                }
            } catch (t: Throwable) {
                logThrowable(6, t)
                null
            })

            // Every project built here is a raw PDF, which changes its viewer URL, equality and
            // deletion behaviour.
            project.isPdf = true
            project.isRawPdf = true
            return project
        }

        /**
         * Does nothing without a pdfPath. The shortcut is refreshed only when no name is stored or
         * it differs from the title; the name is then stored or removed, and the path is always
         * stored. Any error is logged and not rethrown.
         */
        fun saveLastEditedProject(context: Context?, project: Project?, pdfPath: String?) {
            if (pdfPath != null) {
                try {
                    val prefs = userPrefs
                    if (!prefs.contains("prefsKeyLastEditedProjectName") || prefs.getString("prefsKeyLastEditedProjectName") != project?.getTitle()) {
                        context?.updateEditorShortcut(project, pdfPath)
                        if (project != null && context != null)
                            userPrefs.putString("prefsKeyLastEditedProjectName", project.getTitle())
                        else
                            userPrefs.remove("prefsKeyLastEditedProjectName")
                    }

                    userPrefs.putString("prefsKeyLastEditedProject", pdfPath)
                } catch (e: Throwable) {
                    logThrowable(6, e)
                }
            }
        }

        /** Points the editor shortcut, which opens the project, at [pdfPath] under [projectTitle]. */
        fun openProject(context: Context, project: Project?, pdfPath: String?, projectTitle: String) =
            context.updateEditorShortcut(project, pdfPath, projectTitle)

        /**
         * Forgets the last edited project and removes the editor shortcut.
         */
        fun clearLastEditedProject(context: Context) {
            userPrefs.remove("prefsKeyLastEditedProject")
            userPrefs.remove("prefsKeyLastEditedProjectName")
            context.updateEditorShortcut(null, null)
        }

        /**
         * Uses the fixed id "editor", so there is at most one such shortcut; a null pdfPath
         * removes it. The short label is the title when it has 1 to 10 characters, else the edit
         * string, and the intent carries the whole project as JSON or only the path.
         */
        fun Context.updateEditorShortcut(project: Project? = null, pdfPath: String? = project?.encodedId,
                                         projectTitle: String = project?.getTitle().orEmpty()) {
            if (pdfPath != null) {
                val shortcut = ShortcutInfoCompat.Builder(this, "editor")
                        .setIcon(IconCompat.createWithResource(this, R.drawable.ic_edit_accent_24dp))
                        .setShortLabel(if (projectTitle.isNotEmpty() && projectTitle.length <= 10) projectTitle else stringRes(R.string.edit))
                        .setLongLabel(if (projectTitle.isEmpty()) stringRes(R.string.edit) else projectTitle)
                        .setIntent((if (project != null) intentFor<DesignEditorActivity>("argProject" to project.toJsonString())
                        else intentFor<DesignEditorActivity>("argProjectId" to pdfPath)).setAction(Intent.ACTION_VIEW))
                        .build()
                // The shortcut is updated when one with the same id is already among the dynamic
                // shortcuts, otherwise added.
                val existingShortcuts = ShortcutManagerCompat.getDynamicShortcuts(this)
                val exists = existingShortcuts.any { it.id == shortcut.id }
                if (exists)
                    ShortcutManagerCompat.updateShortcuts(this, listOf(shortcut))
                else
                    ShortcutManagerCompat.addDynamicShortcuts(this, listOf(shortcut))
            } else
                ShortcutManagerCompat.removeDynamicShortcuts(this, listOf("editor"))
        }
    }
}
