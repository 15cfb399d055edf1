package com.dorderio.app.utilities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.CheckBox
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import app.core.callerId
import app.util.BridgeUtils
import com.dorderio.core.util.appContext
import app.core.ensureArguments
import app.core.logThrowable
import app.core.setTextArgument
import app.model.PrintOrder
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Event
import app.model.FileUploadEvent
import com.dorderio.app.model.Project
import com.dorderio.app.model.ShippingMethod
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import com.facebook.CallbackManager
import java.io.File
import kotlin.jvm.internal.Ref

// region Fields and arguments

fun clearErrorState(view: TextView) = view.clearError()

fun TextView.clearViewError() = clearError()

fun TextView.removeErrors() = clearError()

fun TextView.setErrorText(message: String) = showErrorText(message)

fun TextView.showErrorTip(message: String) = showErrorText(message)

/** The family of the font a picker starts from (the text's font), under "argFamily"; "chosen_family" is the family a picker lists the styles of. */
fun Fragment.setFamilyName(family: String?) = ensureArguments().putString("argFamily", family)

fun Fragment.putFontFamily(family: String?) = setFamilyName(family)

fun putFamily(fragment: Fragment, family: String?) = fragment.setFamilyName(family)

/** The text a font picker shows its fonts with, under "text". */
fun putText(fragment: Fragment, text: String?) = fragment.setTextArgument(text)

fun Fragment.setPreviewText(text: String?) = setTextArgument(text)

fun Fragment.getPreviewText(): String? = arguments?.getString("text")

/** The id of the screen an event from [fragment] is for: the one that opened it. */
fun eventTargetId(fragment: Fragment): Long = fragment.callerId

// endregion

// region Events

fun postCommand(command: String, delay: Long) = Event(command).post(delay)

fun postEvent(command: String, delay: Long = 0) = Event(command).post(delay)

fun getFormatOrderDefault(): MutableList<String> = getDefaultFormatOrder()

/** Posts [event] under this command and keeps it, so a screen that starts later still sees it; null forgets it. */
fun String.postEvent(event: FileUploadEvent?, withSound: Boolean = false) {
    if (event == null) {
        currentUserPrefs.edit().remove(this).apply()
        return
    }
    currentUserPrefs.edit().putString(this, event.toJsonString()).apply()
    Event(this, data = event, flag = withSound).post(0L)
}

fun ToolbarActivity.handleGlobalEvent(event: Event) = handleEvent(this, event)

fun ToolbarActivity.handleCommonEvent(event: Event) = handleEvent(this, event)

fun ToolbarActivity.handleProjectEvent(event: Event) = handleEvent(this, event)

fun onFacebookActivityResult(callbackManager: CallbackManager?, requestCode: Int, resultCode: Int, data: Intent?) =
    forwardActivityResult(callbackManager, requestCode, resultCode, data)

fun unregisterFacebook(callbackManager: CallbackManager?) = unregisterFbCallback(callbackManager)

// endregion

// region Screens

fun Activity.startForResult(target: Class<*>, requestCode: Int, vararg extras: Pair<String, Any?>) =
    startActivityForResult(createIntent(this, target, *extras), requestCode)

@JvmName("startForResultFrom")
fun startForResult(activity: Activity, target: Class<*>, requestCode: Int) = activity.startForResult(target, requestCode)

/** Whether the device is online; [showToast] tells the user when it isn't. */
fun Context.checkConnectivity(showToast: Boolean): Boolean =
    if (showToast) !isOfflineWithToast() else !isOffline(this)

fun Activity.openHelpCenter() = showHelpCenter()

fun Activity.requestFeature() = showRequestFeatureDialog()

/** Tells a guest that signing in opens [message]'s feature, with a way to sign in. */
fun Activity.promptSignIn(@StringRes message: Int?) {
    AlertDialog.Builder(this)
        .setMessage(message ?: R.string.please_create_an_account_first_etc)
        .setPositiveButton(R.string.sign_in) { _, _ -> redirectToSignIn() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/** Welcomes a new user with the account setup; [callback] gets the screen shown. */
fun ToolbarActivity.showNewUserDialog(callback: (DialogScreen?) -> Unit) {
    showScreen(DialogScreen.SETUP_WELCOME)
    callback(DialogScreen.SETUP_WELCOME)
}

/** The language picker, when a language is waiting to be confirmed; then [andDo]. */
fun ToolbarActivity.pickLanguage(andDo: (() -> Unit)? = null) {
    showScreen(DialogScreen.LANGUAGE_PICKER)
    andDo?.invoke()
}

/** Opens [path] in [app], or its store page when it isn't installed. */
fun Context.openAppLink(app: App, path: String, newTask: Boolean) = openApp(app, path, newTask)

/**
 * Shows [key]'s notice of [title] and [message] unless the user asked not to see it again; null
 * when it isn't shown.
 */
fun Activity.showDoNotShowAgainDialog(key: String, title: String, message: String, andDo: (() -> Unit)? = null): AlertDialog? {
    if (currentUserPrefs.getBoolean(key, false)) {
        andDo?.invoke()
        return null
    }
    val checkBox = CheckBox(this).apply { setText(R.string.do_not_show_again) }
    return AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setView(checkBox)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            if (checkBox.isChecked) currentUserPrefs.edit().putBoolean(key, true).apply()
            andDo?.invoke()
        }
        .show()
}

fun Activity.showDoNotShowAgainDialog(key: String, @StringRes title: Int, @StringRes message: Int, andDo: (() -> Unit)?): AlertDialog? =
    showDoNotShowAgainDialog(key, getString(title), getString(message), andDo)

fun Activity.createDoNotShowAgainDialog(key: String, @StringRes title: Int, @StringRes message: Int, andDo: () -> Unit): AlertDialog? =
    showDoNotShowAgainDialog(key, getString(title), getString(message), andDo)

/** Shows the price, copies and shipping of [order] sent by [shipping]. */
fun showOrderSummary(
    order: PrintOrder, shipping: ShippingMethod, tvCopies: TextView, tvProductPrice: TextView, tvDescription: TextView,
    tvShippingTime: TextView, tvShippingPrice: TextView, tvShippingMethod: TextView, tvPrice: TextView
) {
    val resources = tvCopies.resources
    val format = getCurrencyFormat(order.quote?.currencyCode)
    val productPrice = order.quote?.productPrice ?: 0.0
    val shippingPrice = shipping.price ?: 0.0
    val copies = order.copies ?: 1
    tvCopies.text = resources.getQuantityString(R.plurals.p_copies, copies, copies)
    tvProductPrice.text = format.format(productPrice)
    tvDescription.text = listOfNotNull(order.paperSize, order.paperType, order.coatingType).joinToString(", ")
    val minDays = shipping.minDays
    val maxDays = shipping.maxDays
    tvShippingTime.text = when {
        maxDays == null -> ""
        minDays != null && minDays != maxDays -> resources.getQuantityString(R.plurals.p_d2_to_d1_days, maxDays, maxDays, minDays)
        else -> resources.getQuantityString(R.plurals.p_days, maxDays, maxDays)
    }
    tvShippingPrice.text = format.format(shippingPrice)
    tvShippingMethod.text = shipping.name ?: ""
    tvPrice.text = format.format(productPrice + shippingPrice)
}

// endregion

// region PDFs

/** The page count of the PDF [file] opened with [password]; -1 when it needs another password, -2 when it can't be read. */
fun pdfPasswordStatus(file: File, password: String?): Int = BridgeUtils.pdfPasswordStatus(appContext, file, password.orEmpty())

fun pdfPasswordStatus(context: Context?, file: File, password: String?): Int = pdfPasswordStatus(file, password)

/**
 * Opens the PDF [pdf] with [password] and writes it without its protection to [output], or over
 * [pdf] without one; the size of its first page is kept as the format of its path. False when the
 * password is wrong or the file can't be read.
 */
fun Context.openEncryptedPdf(
    pdf: File, password: String?, output: File? = null, showProgress: Boolean = false, removeDrm: Boolean = false,
    removeEncryption: Boolean = false, preferJpegStrategy: Boolean = false, prefs: SharedPreferences? = null
): Boolean {
    val unlocked = BridgeUtils.decryptPdf(this, pdf, password.orEmpty(), null, output?.let { "${it.name}.unlocked" }, output == null, false, false, !showProgress,
        null, false, false, false, prefs ?: getPrefs()) ?: return false
    if (output != null && unlocked != output) unlocked.copyTo(output, overwrite = true).also { unlocked.delete() }
    return true
}

/**
 * [file] reduced to [pages] (indices from 0) and, with any flattening asked, with its form fields
 * made part of the pages, in place; empty pages are dropped when [removeEmptyPages] is set.
 */
fun Context.convertFile(
    file: File, password: String?, flattenAnnotations: Boolean = false, flattenRedactions: Boolean = false,
    flattenForms: Boolean = false, pages: List<Int>? = null, removeEmptyPages: Boolean = false
): File {
    BridgeUtils.decryptPdf(this, file, password.orEmpty(), null, null, true, false, false, true, pages?.toIntArray(), false, false, false)
        ?: throw java.io.IOException("Unable to read ${file.name}")
    if (flattenAnnotations || flattenRedactions || flattenForms || removeEmptyPages)
        org.apache.pdfbox.Loader.loadPDF(file).use { document ->
            if (flattenForms || flattenAnnotations || flattenRedactions) document.documentCatalog.acroForm?.flatten()
            if (removeEmptyPages) (document.numberOfPages - 1 downTo 0).filter { !document.getPage(it).hasContents() }.forEach { document.removePage(it) }
            document.save(File(file.path + ".tmp"))
        }.also { File(file.path + ".tmp").apply { copyTo(file, overwrite = true); delete() } }
    return file
}

/** Converts the PDF [project] to [format], see [exportPdf]; false when the storage permission has to be asked first. */
fun Fragment.startConverter(project: Project, format: ExportFormat, via: String): Boolean = exportPdf(project, format, via, null)

/** Imports the PDF [project] to edit it, see [importAndEditPdf]. */
fun ToolbarActivity.importPdfWithDefaults(project: Project, via: String) = importAndEditPdf(project, via)

/** Goes on with an import once the terms were accepted in [dialog], through sign-up for a guest. */
fun importAfterTermsAccepted(
    accepted: Ref.BooleanRef, dialog: android.app.Dialog?, confirmedAllRights: Ref.BooleanRef,
    activity: ToolbarActivity, project: Project, via: String
) {
    if (accepted.element) {
        dialog?.dismiss()
        currentUserPrefs.edit().putBoolean("prefsKeyAcceptedPdfTerms", true).apply {
            if (confirmedAllRights.element) putBoolean("prefsKeyHasAllFuturePdfFontsRights", true)
        }.apply()
        activity.redirectToSignUp(null) { (it as? ToolbarActivity)?.importAndEditPdf(project, via, false) }
    } else
        iToastRes(activity, R.string.terms_must_be_accepted_to_proceed)
}

// endregion

/** A chooser-free intent that sends [uris] of [type] to [packageName], or to any app. */
fun createShareIntent(project: Project?, uris: List<Uri>, packageName: String?, type: String): Intent =
    Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND).apply {
        this.type = if ('/' in type) type else type.lowercase().mimeTypeOrDefault
        if (uris.size > 1) putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        else uris.firstOrNull()?.let { putExtra(Intent.EXTRA_STREAM, it) }
        project?.title?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
        packageName?.let { setPackage(it) }
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
