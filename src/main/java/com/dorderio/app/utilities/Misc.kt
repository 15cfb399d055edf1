package com.dorderio.app.utilities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import app.callbacks2.AppConfig
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import app.core.ensureArguments
import app.core.toolbarActivity
import app.model.BrandKitItem
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import app.util.BridgeUtils
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.Project
import com.dorderio.app.model.addToCache
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.iToast
import com.dorderio.core.util.withArgs
import com.dorderio.invitations.R
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.io.File

// region Fields and arguments

fun TextView.showViewErrorRes(@StringRes message: Int) = showError(message)

fun TextView.showViewErrorMessage(message: String) = showErrorText(message)

/** The way a media picker adds what is picked, such as "ADD" or "REPLACE". */
fun Fragment.getSourceMode(): String? = arguments?.getString("argSourceMode")

/** The id of the user whose projects a screen shows, under "item". */
fun Fragment.fragmentUserId(): String? = arguments?.getString("item")

/** Whether the user follows the one a screen shows, under "index"; -1 when unknown. */
fun Fragment.fragmentFollowStatus(): Int = arguments?.getInt("index", -1) ?: -1

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

// endregion

// region Screens

fun Activity.openInApp(app: App, path: String) = openApp(app, path)

/** Opens [path] of the website of [app] in the browser. */
fun Activity.openWebPage(app: App, path: String) =
    startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(app.webUrl(path))))

private fun App.webUrl(path: String): String = app.dialogs.ServerUrls.INSTANCE.baseUrl + path

fun launchForResult(activity: Activity, target: Class<*>, requestCode: Int, extras: Array<out Pair<String, Any?>>) =
    activity.startActivityForResult(createIntent(activity, target, *extras), requestCode)

fun Activity.startActivityWithExtras(target: Class<*>, vararg extras: Pair<String, Any?>) =
    startActivity(createIntent(this, target, *extras))

/** Shows the brand kit the user's licensed [asset] went to. */
fun Activity.openAsset(asset: Any?, project: Project?) =
    startActivity(DrawerItem.BRAND_ASSETS.intent.setClass(this, MainActivity::class.java))

/** Redraws the menu of [activity], whose items depend on the state that changed. */
fun refreshActivityState(activity: Activity?) = activity?.invalidateOptionsMenu()

fun Fragment.showUnitFilterSelectionList() = toolbarActivity?.showScreen(DialogScreen.UNIT_FILTER_PICKER)

/** Hides the search suggestions by taking the focus off the search field. */
fun Fragment.closeSuggestions() {
    activity?.currentFocus?.clearFocus()
}

/** Asks for a link to a YouTube video and hands it on as media. */
fun Activity.pickYouTubeVideo(onVideoSelected: (Media) -> Unit) {
    val field = EditText(this).apply { setHint(R.string.link_to_youtube_video) }
    AlertDialog.Builder(this)
        .setTitle(R.string.link_to_youtube_video)
        .setView(field)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            // The link becomes the video's media (its url and thumbnail), or a message says why it can't.
            YouTubeLinkDialogAction(onVideoSelected, BrandKitContext.EDITOR_USER_ASSETS, MediaPickingFlow.EDITOR_VIDEO)
                .invoke(field.text.toString().trim())?.let { iToast(this, it) }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

fun Activity.toastPhotoDownloadError() = iToast(this, getString(R.string.failed_to_download_s, getString(R.string.images)))

/** Tells the user that [reason] stopped the licence, with a way to contact support. */
fun Activity.showLicenseError(e: Throwable? = null, reason: String? = null, json: JSONObject? = null) =
    showContactErrorDialog(reason ?: "license_error", e ?: json?.let { Exception(it.toString()) })

fun Activity.promptVerification() = iToast(this, R.string.please_check_your_email)

// endregion

// region State

fun scheduleCommand(command: String, delay: Long) = Event(command).post(delay)

/** Reloads what the previous session left in the preferences: the companies and the remote settings. */
fun loadInitialData() {
    Cache.getCompanies()
    com.dorderio.app.Dorderio.config
}

/** The id the user is known by to the file host. */
val userIdentifier: String get() = userId

fun setSharedWorkspaceId(id: Long?) = currentUserPrefs.edit().putLong("prefsKeySharedWorkspaceId", id ?: 0L).apply()

/** Tells the font lists that the brand kit fonts changed. */
fun notifyFontsChanged(context: Context?) = Event("cmdBrandKitItemsUpdated", data = com.dorderio.app.fragments.library.BrandKitAssetType.FONT).post(0L)

/** Puts the ids of the other cached formats on the [formats] loaded from the preferences, by key. */
fun mergeFormatIds(formats: List<app.model.FormatSection>) {
    // Not Cache.getSections(): it reads the company formats, whose loading calls this.
    val ids = Cache.getMoreFormats().flatMap { listOf(it) + it.formats }.associate { it.key to it.id }
    for (section in formats) for (format in section.formats) ids[format.key]?.let { format.id = it }
}

/** Forgets the exports made from the PDF at [url]. */
fun SharedPreferences.Editor.removeExportedUrlPrefs(url: String) {
    for (key in currentUserPrefs.all.keys)
        if (key.startsWith("prefsKeyExportedUrlForSourceUrlAndEndpoint_$url"))
            remove(key)
}

/** Keeps how the PDF at [path] was uploaded to [url]. */
fun savePdfUploadState(url: String, modified: Long, flattened: Boolean, reuploadedUrl: String?, prefs: SharedPreferences, path: String) {
    prefs.edit()
        .putLong("prefsKeyPdfModified_$url", modified)
        .putBoolean("prefsKeyPdfFlattenedForUrl_$url", flattened)
        .putString("prefsKeyPdfFilePathForUrl_$url", path)
        .putString("prefsKeyUrlForPath_$path", url)
        .apply {
            if (reuploadedUrl != null && reuploadedUrl != url) {
                remove("prefsKeyPdfModified_$reuploadedUrl")
                remove("prefsKeyPdfFlattenedForUrl_$reuploadedUrl")
            }
        }
        .apply()
}

/** Notes that the parser accepted the PDF at [url] for import. */
fun handleImportSubmitted(url: String) = currentUserPrefs.edit().putLong("prefsKeyPdfImportSubmitted_$url", System.currentTimeMillis()).apply()

// endregion

// region Links

/** Waits until the file at [url] is there, up to a minute; null when it can't be checked. */
fun pingUntilAvailable(url: String): Boolean? {
    repeat(30) {
        if (isLinkAvailable(url)) return true
        Thread.sleep(2000)
    }
    return false
}

/** Waits in the background for the file at [url] being made; [onWaiting] runs first, [onReady] once it is there. */
fun <T : Any> pingForLinkThatIsGeneratingAsync(url: String, caller: T, onWaiting: () -> Unit, onReady: () -> Unit) {
    onWaiting()
    pingForLinkThatIsGenerating(url, caller) { _, exists -> if (exists) onReady() }
}

// endregion

// region Files and brand kit

/** Uploads [file] to [folder] of the file host; see [uploadFileToS3]. */
fun Context.upload(
    file: File, folder: String, uploadAllowed: Boolean = true, name: String? = null,
    onUploadProgress: ((Float) -> Boolean)? = null, completion: (FileUpload, String, String, Boolean) -> Unit
): String? {
    return uploadFileToS3(file, folder, confirmedExtension = name?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() },
        progress = onUploadProgress, completion = completion)
}

/** The local PDF that [intent] names under "item", or null when it isn't on the device. */
fun Context.upload(intent: Intent, password: String?, callback: (File?) -> Unit) {
    val path = intent.getStringExtra("item")
    callback(path?.let { File(it) }?.takeIf { it.exists() })
}

/** Adds licensed [assets] to their brand kits and tells the user, then runs [andDo]. */
fun Activity.handleLicensedAssets(assets: List<BrandKitItem>, andDo: () -> Unit) = addAssetsToBrandKit(assets, andDo)

/**
 * Exports the PDF [file] of [project] as it is and hands it to the share or download step.
 * Picking [pages], changing the password or flattening needs a PDF library the app does not
 * have: such an export fails as a failed request does, with no file.
 */
fun ToolbarActivity.exportEncryptedPdf(
    file: File, password: String?, project: Project, newPassword: String?, setPassword: Boolean,
    flattenAnnotations: Boolean, flattenRedactions: Boolean, flattenForms: Boolean, pages: IntArray?,
    saveToDownloads: Boolean, share: Boolean
) {
    // A copy of the chosen pages, flattened as asked, under the new password, none when it is
    // removed, or else the PDF's own.
    val out = BridgeUtils.decryptPdf(this, file, password.orEmpty(), project, "export-${file.name}", false, share, false, true, pages, false, false, false)
        ?.let { convertFile(it, null, flattenAnnotations, flattenRedactions, flattenForms) }
    val protection = if (setPassword) newPassword else password
    if (out != null && !protection.isNullOrEmpty())
        org.apache.pdfbox.Loader.loadPDF(out).use { document ->
            document.protect(StandardProtectionPolicy(protection, protection, AccessPermission()).apply { encryptionKeyLength = 256 })
            document.save(File(out.path + ".tmp"))
        }.also { File(out.path + ".tmp").apply { copyTo(out, overwrite = true); delete() } }
    runOnUiThread { ExportRawPdfCallback(share, out, null, project, this)(this) }
}

// endregion

/** Sets [json] on the selected editor element. */
fun WebView.updateSelection(json: String) = BridgeUtils.setDesign(this, "selection", json)

/** Invites the friends whose addresses are typed in [emails] through the email app, then runs [andDo] and closes [dialog]. */
fun sendEmailInvites(progress: View, emails: EditText, activity: Activity, andDo: () -> Unit, dialog: android.content.DialogInterface) {
    val addresses = emails.text.split(',', ';', ' ', '\n').map { it.trim() }.filter { isValidEmail(it) }
    if (addresses.isEmpty())
        return emails.showError(R.string.please_enter_a_valid_email_address)
    progress.visibility = View.GONE
    val link = "https://play.google.com/store/apps/details?id=${activity.packageName}"
    activity.startActivity(
        Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, addresses.toTypedArray())
            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
            .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.try_s_s, AppConfig.appName, link))
    )
    dialog.dismiss()
    andDo()
}

fun sendInvitesByEmail(progress: View?, emails: EditText?, activity: Activity, andDo: () -> Unit, dialog: android.content.DialogInterface) {
    if (progress != null && emails != null)
        sendEmailInvites(progress, emails, activity, andDo, dialog)
}

// region More screens

fun getMimeTypeOrDefault(extension: String): String = extension.mimeTypeOrDefault

/** Opens the upgrade screen for [reason]; [isBrandKitEnabled] shows the plan with the brand kit. */
fun Context.upgradeTo(reason: String, fromSignIn: Boolean = false, isBrandKitEnabled: Boolean = false) =
    startActivity(createIntent(this, com.dorderio.app.activity.UpgradeActivity::class.java,
        "argReason" to reason, "argFromSignIn" to fromSignIn, "argShowProPlus" to isBrandKitEnabled).apply {
        if (this@upgradeTo !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    })

/** Notes which screen opened [this] dialog, under "via". */
fun Fragment.setReferrer(via: String) = ensureArguments().putString("via", via)

fun ToolbarActivity.openPdfViewer(file: File, isFromThisApp: Boolean, originalPath: String?) = viewPdf(file, isFromThisApp, originalPath)

/** Opens the PDF [project] in the editor, importing it first when needed. */
fun ToolbarActivity.openPdfEditor(project: Project, via: String, forceEditor: Boolean = false) = importAndEditPdf(project, via)

fun Context.downloadFile(url: String, fileName: String?, shareAfterDownload: Boolean): Long =
    downloadFileWithDefaults(this, url, fileName, shareAfterDownload) ?: -1L

/** Shares the link of [video], as when it stands for a YouTube video. */
fun Activity.shareVideo(video: Media) =
    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, video.fileUrl), null))

/** Gives page [pageIndex] of [project] the size [width] x [height] in [unit], here and on the server. */
fun Activity.applyPageSize(project: Project, pageIndex: Int, width: Float, height: Float, unit: String, pageId: Long) =
    resizePage(project, pageIndex, width, height, unit, pageId, null)

/** Like [applyPageSize] for page [pageNumber] (1 is the first), resized to the format [formatId], 0 for a custom size. */
fun Activity.applyResizeToPage(project: Project, pageNumber: Int, width: Float, height: Float, unit: String, formatId: Long) =
    resizePage(project, pageNumber - 1, width, height, unit, project.pages.getOrNull(pageNumber - 1)?.id ?: 0L, formatId)

private fun Activity.resizePage(project: Project, pageIndex: Int, width: Float, height: Float, unit: String, pageId: Long, formatId: Long?) {
    project.pages.getOrNull(pageIndex)?.let { page ->
        page.width = width.toDouble()
        page.height = height.toDouble()
        if (formatId != null) page.formatId = if (formatId == 0L) "" else formatId.toString()
    }
    val body = JSONObject().put("width", width.toDouble()).put("height", height.toDouble()).put("unit", unit)
    if (formatId != null) body.put("format_id", formatId)
    com.dorderio.app.network.FirestarterK<Any>(this, "business/projects/${project.encodedId}/pages/$pageId", jsonToRequestBody(body),
        app.dialogs.ServerUrls.INSTANCE.apiBaseUrl(), method = com.dorderio.app.network.MethodType.PATCH) { result ->
        if (result.status >= 300) showRequestError()
        // The lists, the page order and the editor show the page at its new size
        else loadProject(project.encodedId) { it?.let { fresh -> addToCache(fresh, true) } }
    }
}

// endregion

/**
 * Licenses the marketplace item of [joPurchase] through the payment gateway, then hands the
 * licensed brand kit items to [callback], or null when that failed; see [ObtainLicenseCallback].
 */
fun Activity.obtainLicense(
    joPurchase: JSONObject,
    joParams: JSONObject = JSONObject(),
    contentType: String? = null,
    brandKitContext: BrandKitContext = BrandKitContext.forAssets(),
    assetType: com.dorderio.app.fragments.library.BrandKitAssetType? = null,
    onCancel: () -> Unit = {},
    callback: Activity.(List<BrandKitItem>?) -> Unit
) {
    val params = JSONObject(joPurchase.toString()).apply {
        joParams.keys().forEach { put(it, joParams.get(it)) }
        contentType?.let { put("content_type", it) }
    }
    val hadLibrary = "ROLE_LIBRARY" in roles
    doAsyncLogged {
        com.dorderio.app.network.FirestarterK<Any?>(weakRef.get(), "payment/gateway/stripe/process", jsonToRequestBody(params), app.dialogs.ServerUrls.baseUrl,
            callback = ObtainLicenseCallback(this, joPurchase, params, brandKitContext, callback,
                { activity: Any?, reason: Any?, e: Any?, _: Any? -> (activity as Activity).showContactErrorDialog(reason as String, e as Throwable?) },
                assetType, contentType, hadLibrary))
    }
}

// region Shared forms

/** Tells the user a request of [fragment]'s screen failed. */
fun showError(fragment: Fragment) = fragment.showRequestError()

@JvmName("showErrorIn")
fun Fragment.showError() = showRequestError()

/** Tells the user a request failed. */
fun showError(context: Context?) = context.showRequestError()

/** Whether the upgrade or offer screen comes right after signing up or in. */
val SubscriptionIab.isSignUpOrSignIn: Boolean
    get() = isFromSignIn

/** Drops the cached lists of projects and assets, keeping the formats, so they load again. */
fun Context?.clearCache() = Cache.clear(true)

@JvmName("clearCacheOf")
fun clearCache(context: Context?) = context.clearCache()

fun com.android.billingclient.api.BillingResult.failed(): Boolean = responseCode != com.android.billingclient.api.BillingClient.BillingResponseCode.OK

@JvmName("handleEventOf")
fun ToolbarActivity.handleEvent(event: Event) = handleEvent(this, event)

// endregion

/** Lets the sticker overlay draw its selection and take touches. */
fun setupStickerView(view: com.dorderio.app.widget.stickerView.StickerView) {
    view.setWillNotDraw(false)
    view.isClickable = true
}

// region Payments

/** Opens the payment method picker of the checkout [id]; the choice comes back as cmdExecuteAction with that id. */
fun selectPaymentMethod(activity: ToolbarActivity?, id: Int, @Suppress("UNUSED_PARAMETER") selected: com.dorderio.app.model.PaymentMethod) {
    activity?.showDialog(DialogScreen.PAYMENT_METHODS.create().withArgs("item" to id.toLong(), "argGooglePay" to true))
}

/** Tells that a request ended in an error of [reason]: [fail] opens the contact form, [done] runs when the alert closes. */
fun Activity.askForSupport(reason: String, done: (() -> Unit)? = null, fail: () -> Unit) =
    showContactErrorDialog(reason, onDismiss = done, onContactClick = fail)

// endregion

// region Session

/** Shows [offer], the current limited offer by default, when it may be shown now or when [force]d. */
fun Activity?.showLimitedOffer(offer: com.dorderio.app.model.LimitedOffer? = com.dorderio.app.model.LimitedOffer.current, force: Boolean = false) {
    if (this != null && offer != null && (force || offer.canShow(null)))
        offer.show(this, "Limited offer", 0, null)
}

/** Asks the backend for the user's notifications, which update a [pending] PDF import; [callback] tells whether it changed. */
fun checkPdfImports(context: Context, pending: Boolean, callback: ((Boolean) -> Unit)?) {
    if (pending)
        com.dorderio.app.network.FirestarterK<JSONObject>(context, "notifications", callback = CheckForNewNotificationsCallback(callback, context))
    else
        callback?.invoke(false)
}

/** A checkout under way is not interrupted by the check of Google Play subscriptions. */
fun skipsPaymentCheck(activity: Activity): Boolean = activity is PaymentHandler

// endregion

/** Whether a user token is stored, with which requests are signed. */
fun hasToken(): Boolean = userToken.isNotEmpty()

/** Tells the user an image could not be loaded. */
fun Context?.toastCantLoadImage() = iToast(this, R.string.failed_to_load_image)
