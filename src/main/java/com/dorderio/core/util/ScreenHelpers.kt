package com.dorderio.core.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import app.core.logThrowable
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.intentFor
import java.io.File

/** Hides the progress of the activity (its progress view or dialog). */
fun Activity.hideProgress() {
    (this as? ToolbarActivity)?.hideProgress()
}

/** Hides the progress of the fragment's activity. */
fun Fragment.hideProgress() {
    activity?.hideProgress()
}

fun Fragment.removeProgressBar() = hideProgress()

/** Whether the fragment is on screen now: added, not hidden, resumed and meant to be seen by the user. */
val Fragment.isShowing: Boolean
    get() = isAdded && !isHidden && isResumed && view?.isShown == true

/** A text resource id passed in the "text" argument, 0 when there is none. */
fun Fragment.textResId(): Long = (arguments?.get("text") as? Number)?.toLong() ?: 0L

/** Lets the keyboard resize the screen of this fragment, so the fields being typed in stay visible. */
fun Fragment.configureInput() {
    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
}

/** Window set-up to call before super.onCreate: hardware drawing and a keyboard that resizes the content. */
fun Activity.setupWindow() {
    window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
}

/** An intent for activity [T] with the given extras. */
inline fun <reified T : Activity> Context.intentWith(vararg params: Pair<String, Any?>): Intent = intentFor<T>(*params)

/** Shows the dialog built by this builder, when there is one. */
fun <D : DialogInterface> AlertBuilder<D>?.execute(): D? = try {
    this?.show()
} catch (t: Throwable) {
    logThrowable(5, t)
    null
}

/** Runs [block] on this view, logging instead of crashing when it fails (third-party views may). */
inline fun <V : View> V.intervene(block: (V) -> Unit) {
    try {
        block(this)
    } catch (t: Throwable) {
        logThrowable(5, t)
    }
}

/** Calls [onChange] with the new text after every change. */
fun EditText.onTextChanged(onChange: (CharSequence) -> Unit): TextWatcher {
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            onChange(s ?: "")
        }
    }
    addTextChangedListener(watcher)
    return watcher
}

/**
 * Opens [file] in an app that views its type, through the app's file provider. With [external] the
 * system chooser is always shown. Shows a toast when no app can open it.
 */
fun Context.openFile(file: File?, external: Boolean = false): Boolean {
    if (file == null || !file.exists()) {
        toast(R.string.no_app_can_open_this_file)
        return false
    }
    return try {
        val uri: Uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val intent = if (external) Intent.createChooser(view, null) else view
        if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        toast(R.string.no_app_can_open_this_file)
        false
    } catch (t: Throwable) {
        logThrowable(6, t)
        toast(R.string.no_app_can_open_this_file)
        false
    }
}

/** Opens this file with the app context (see [Context.openFile]). */
fun File.openFile(external: Boolean = false): Boolean = appContext.openFile(this, external)

/** Shows [message] as the field's error (on its TextInputLayout when it has one) and focuses it. */
fun EditText.showInputError(@androidx.annotation.StringRes message: Int) {
    val text = context.getString(message)
    val layout = getTextInputLayout()
    if (layout != null) layout.error = text else error = text
    requestFocus()
}
