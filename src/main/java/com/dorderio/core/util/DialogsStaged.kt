package com.dorderio.core.util

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dorderio.core.base.runAfterDelay
import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder

// Building alerts

fun Context.alertCompat(@StringRes messageRes: Int, @StringRes titleRes: Int? = null, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null) =
    createAlertCompat(messageRes, titleRes, onInit)

fun Context.alertCompat(onInit: AlertBuilder<out AlertDialog>.() -> Unit) = createAlertCompatBase(onInit)

fun Fragment.alertCompat(@StringRes messageRes: Int, @StringRes titleRes: Int? = null, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null) =
    createAlertCompatForFragment(messageRes, titleRes, onInit)

fun Fragment.alertCompat(onInit: AlertBuilder<out AlertDialog>.() -> Unit) = createAlertCompatForFragment(onInit)

fun Context.alertCompatCustom(@StringRes titleRes: Int, view: View? = null, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null) =
    createAlertCompatCustom(titleRes, view, null, onInit)

fun Fragment.alertCompatCustom(@StringRes titleRes: Int, view: View? = null, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null) =
    activity?.createAlertCompatCustom(titleRes, view, null, onInit)

fun Context.createAlertCompatWithCustomView(@StringRes titleRes: Int, view: View?, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null) =
    createAlertCompatCustom(titleRes, view, null, onInit)

// Showing alerts

fun showCompat(builder: AlertBuilder<out AlertDialog>?): AlertDialog? = builder.showAlertWithButtonDescriptions()

fun AlertBuilder<out AlertDialog>?.showCompat(): AlertDialog? = showAlertWithButtonDescriptions()

fun AlertBuilder<out AlertDialog>?.showSafely(): AlertDialog? = showAlertWithButtonDescriptions()

/** Shows the alert; the neutral button is described by [neutralTestKey] for tests. */
fun AlertBuilder<out AlertDialog>?.showAlertCompat(neutralTestKey: String): AlertDialog? =
    showAlertWithButtonDescriptions(neutralContentDescription = neutralTestKey)

fun AlertBuilder<out AlertDialog>?.showWithTestKeys(
    positiveTestKey: String = "popup.button.ok",
    negativeTestKey: String = "popup.button.cancel",
    neutralTestKey: String = "popup.button.cancel"
): AlertDialog? = showAlertWithButtonDescriptions(positiveTestKey, negativeTestKey, neutralTestKey)

/** Describes the positive button of a shown alert by [testKey], for tests. */
fun AlertDialog?.withTestKey(testKey: String): AlertDialog? = this?.apply {
    getButton(AlertDialog.BUTTON_POSITIVE)?.contentDescription = testKey
}

/** Shows the alert once the host is resumed, right away if it already is. */
fun AlertBuilder<out AlertDialog>?.showWhenResumed(): Unit? {
    val builder = this ?: return null
    val owner = builder.ctx as? LifecycleOwner
    if (owner == null || owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        builder.showAlertWithButtonDescriptions()
        return Unit
    }
    owner.lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_RESUME) {
                source.lifecycle.removeObserver(this)
                runAfterDelay { builder.showAlertWithButtonDescriptions() }
            } else if (event == Lifecycle.Event.ON_DESTROY)
                source.lifecycle.removeObserver(this)
        }
    })
    return Unit
}

// Confirmations

/** An alert asking [messageRes]; OK runs [onConfirm], cancel closes it. */
fun Context.confirmDialog(@StringRes messageRes: Int, @StringRes titleRes: Int? = null, onConfirm: () -> Unit) =
    createAlertCompat(messageRes, titleRes) {
        positiveButton(android.R.string.ok) { onConfirm() }
        negativeButton(android.R.string.cancel) {}
    }

fun Fragment.confirmDialog(@StringRes messageRes: Int, @StringRes titleRes: Int? = null, onConfirm: () -> Unit) =
    activity?.confirmDialog(messageRes, titleRes, onConfirm)

fun Fragment.showConfirmation(@StringRes messageRes: Int, onConfirm: () -> Unit) =
    confirmDialog(messageRes, onConfirm = onConfirm).showAlertWithButtonDescriptions()

fun Fragment.showConfirmationMessage(message: String, title: String?, onConfirm: () -> Unit) =
    activity?.createAlertCompatWithMessage(message, title) {
        positiveButton(android.R.string.ok) { onConfirm() }
        negativeButton(android.R.string.cancel) {}
    }.showAlertWithButtonDescriptions()

fun Context.showCheckboxDialog(
    @StringRes checkBoxTextRes: Int,
    @StringRes titleRes: Int,
    @StringRes messageRes: Int?,
    checked: Boolean,
    onConfirm: () -> Unit,
    onCheckedChange: (Boolean) -> Unit
) = showCheckBoxDialog(this, checkBoxTextRes, titleRes, messageRes, checked, { builder, _ ->
    builder.positiveButton(android.R.string.ok) { onConfirm() }
    builder.negativeButton(android.R.string.cancel) {}
}, onCheckedChange)

/** Asks for a text; OK is accepted only when [validate] passes, then [onConfirm] gets the text. */
fun Fragment.textInputDialog(
    @StringRes titleRes: Int,
    @StringRes hintRes: Int,
    text: String? = null,
    inputType: Int = 0,
    validate: (String) -> Boolean = { true },
    onConfirm: (String) -> Unit
) = activity?.showEditTextDialogRes(titleRes, hintRes, null, text, inputType) { input ->
    if (validate(input)) {
        onConfirm(input)
        null
    } else
        R.string.please_specify
}
