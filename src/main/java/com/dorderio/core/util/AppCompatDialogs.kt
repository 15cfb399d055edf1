/*
 * Builds and shows app-styled dialogs on top of Anko's AlertBuilder with the AppCompat factory:
 * alerts, confirmations, item selectors, progress, checkbox and text-input dialogs. Most builders
 * first find the Activity behind a Context through ResourceHelper.getActivity and return null if
 * there is none, and Fragment variants forward to their activity, so they also return null when
 * detached. Building and showing are separate steps: builders return an AlertBuilder, and showing
 * goes through showAlertWithButtonDescriptions, which shows the dialog, applies whitelabel
 * styling, sets button content descriptions and turns any throw into a logged null. The progress,
 * checkbox and edit-text dialogs wrap the context in a StyledDialog theme, inflate their own
 * layout and pass it as the custom view. The setProgress* extensions update a progress dialog
 * after it is shown by looking up views by id.
 */
package com.dorderio.core.util

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import com.dorderio.invitations.R
import com.google.android.material.textfield.TextInputLayout
import app.display.ResourceHelper
import app.core.isUsable
import app.core.logError
import app.core.logThrowable
import org.jetbrains.anko.AlertBuilder
import app.util.CommonHelpers
import app.display.hideKeyboard
import org.jetbrains.anko.appcompat.v7.Appcompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dorderio.core.base.runAfterDelay

/**
 * Returns null when the fragment has no activity; otherwise showEditTextDialogRes resolves the
 * string resources and builds the dialog.
 */
fun Fragment.showEditTextDialogForFragment(@StringRes titleRes: Int, @StringRes hintRes: Int, @StringRes messageRes: Int? = null, initialText: String? = null, inputType: Int = 0, onInit: ((EditText) -> Unit)? = null, onSubmit: (String) -> Int?) =
    activity?.showEditTextDialogRes(titleRes, hintRes, messageRes, initialText, inputType, onInit, onSubmit)

/**
 * Shared submit path for the OK button and the keyboard's done action. onSubmit gets the trimmed
 * text and returns either a string resource id for an error or null. An error is shown on the
 * field and the dialog stays open; null dismisses it. If showing failed earlier, d is null and
 * nothing is dismissed.
 */
fun submitEditText(etEditText: EditText, onSubmit: (String) -> Int?, d: AlertDialog?) {
    // The keyboard is hidden before validation, so it also closes when the input is rejected.
    etEditText.hideKeyboard()

    val error = onSubmit(etEditText.trimmedText)
    if (error != null)
        etEditText.showInputError(error)
    else if (d != null)
        d.dismissSafely()
}

/**
 * Shows the alert like showAlertWithButtonDescriptions, then blocks dismissal by back press and by
 * touches outside. When the builder is null or showing failed, the result is null and neither flag
 * is set.
 */
fun showNonCancelableAlert(a: AlertBuilder<out AlertDialog>?, positiveContentDescription: String = "popup.button.ok",
                           negativeContentDescription: String = "popup.button.cancel", neutralContentDescription: String = "popup.button.cancel"): AlertDialog? {
    return a.showAlertWithButtonDescriptions(positiveContentDescription, negativeContentDescription, neutralContentDescription)?.apply {
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }
}

fun Context.showProgressDialog(@StringRes messageRes: Int? = null, @StringRes headingRes: Int? = null, indeterminate: Boolean = true): Dialog? =
    createProgressDialog(
        this,
        messageRes?.let { getString(it) },
        headingRes?.let { getString(it) },
        indeterminate
    )

/**
 * Tries the themed custom-layout dialog first. Any throw on that path is logged and leads to the
 * CommonHelpers.progressDialog fallback, including the explicit throw when the styled dialog could
 * not be shown. If the fallback throws too, the result is null.
 */
fun createProgressDialog(context: Context, message: String?, heading: String?, indeterminate: Boolean): Dialog? {
    try {
        // Dark styling is used only when the theme is dark and night mode is off; a dark theme
        // with night mode on gets StyledDialog and the light indeterminate layout.
        val isDarkTheme = !ResourceHelper.isNightMode(context) && ResourceHelper.isDarkTheme(context)

        // The neutral overlay goes on the wrapper, so it affects only views inflated from
        // styledContext and leaves the caller's context unchanged.
        val styledContext = ContextThemeWrapper(context, if (isDarkTheme) R.style.StyledDialog_Dark else R.style.StyledDialog)
        styledContext.applyNeutralOverlay(isDarkTheme)
        val inflater = styledContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A determinate dialog always uses the same layout; only the indeterminate one has dark
        // and light variants. The activity's decor view is passed only as the parent for layout
        // parameters, with attachToRoot false, and is null when no activity is found.
        val v = inflater.inflate(
            if (!indeterminate)
                R.layout.dialog_progress_custom_determinate
            else if (isDarkTheme)
                R.layout.dialog_progress_custom_indeterminate_dark
            else
                R.layout.dialog_progress_custom_indeterminate,
            ResourceHelper.getActivity(context)?.window?.decorView as? ViewGroup,
            false
        )
        // Records whether the layout has its own heading view; without one, the heading goes into
        // the dialog title below.
        var headingInflated = false

        if (heading != null) {
            (v.findViewById<View>(R.id.tvProgressHeading) as? TextView)?.let {
                headingInflated = true
                it.text = heading
                it.visibility = View.VISIBLE
            }
        } else {
            // Without a heading the flag still reflects the layout, but it is read only when a
            // heading is given.
            headingInflated = v.findViewById<View>(R.id.tvProgressHeading) as? TextView != null
        }

        if (message != null) {
            // Unlike the heading, this lookup is not a safe cast. A layout without the message
            // view throws here, which sends the call to the fallback dialog.
            v.findViewById<TextView>(R.id.tvProgressMessage).apply {
                text = message
                visibility = View.VISIBLE
            }
        }

        // createAlertCompatBase is null when the context has no Activity. The show call then
        // yields null, and the throw below routes to the fallback.
        return styledContext.createAlertCompatBase {
            if (heading != null && !headingInflated)
                title = heading

            customView = v
        }.showAlertWithButtonDescriptions() ?: throw IllegalStateException("Styled progress dialog not shown")
    } catch (t: Throwable) {
        t.logError()
        // Fall back to the platform progress dialog
        return try {
            // Both branches differ only in the indeterminate flag passed to the fallback.
            if (indeterminate)
                CommonHelpers.progressDialog(context, true, message, heading, null)
            else
                CommonHelpers.progressDialog(context, false, message, heading, null)
        } catch (t: Throwable) {
            t.logError()
            null
        }
    }
}

/**
 * Central show path used by nearly every helper here. A null receiver yields null. After show, the
 * dialog is restyled and each button that exists gets its content description. By default the
 * neutral button is described like the negative one. A throw from showing or styling is logged
 * through logThrowable, and the result is null.
 */
fun AlertBuilder<out AlertDialog>?.showAlertWithButtonDescriptions(positiveContentDescription: String = "popup.button.ok",
                                                               negativeContentDescription: String = "popup.button.cancel", neutralContentDescription: String = "popup.button.cancel"): AlertDialog? {
    return try {
        this?.show()?.apply {
            applyWhitelabelToDialog(null)
            getButton(AlertDialog.BUTTON_POSITIVE)?.contentDescription = positiveContentDescription
            getButton(AlertDialog.BUTTON_NEGATIVE)?.contentDescription = negativeContentDescription
            getButton(AlertDialog.BUTTON_NEUTRAL)?.contentDescription = neutralContentDescription
        }
    } catch (t: Throwable) {
        logThrowable(3, t)
        null
    }
}

/**
 * Needs an Activity behind this Context, otherwise null. The title is set only when given. onInit
 * runs last, so it can override the title or message and add buttons.
 */
fun Context.createAlertCompat(@StringRes messageRes: Int, @StringRes titleRes: Int? = null, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog>? =
    ResourceHelper.getActivity(this)?.let { activity ->
        Appcompat(activity).apply {
            if (titleRes != null)
                titleResource = titleRes

            messageResource = messageRes
            onInit?.invoke(this)
        }
    }

/**
 * Bare builder where onInit does all configuration; null when no Activity is found.
 */
fun Context.createAlertCompatBase(onInit: AlertBuilder<out AlertDialog>.() -> Unit): AlertBuilder<AlertDialog>? =
    ResourceHelper.getActivity(this)?.let { activity ->
        Appcompat(activity).apply {
            onInit(this)
        }
    }

fun Context.createAlertCompatWithMessage(message: String, title: String?, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog>? =
    ResourceHelper.getActivity(this)?.let { activity ->
        Appcompat(activity).apply {
            if (title != null)
                this.title = title

            this.message = message
            onInit?.invoke(this)
        }
    }

/**
 * Null when the fragment is detached; otherwise the activity builds the alert.
 */
fun Fragment.createAlertCompatForFragment(@StringRes messageRes: Int, @StringRes titleRes: Int?, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog>? =
    activity?.createAlertCompat(messageRes, titleRes, onInit)

/**
 * Same as the overload above, but onInit does all configuration.
 */
fun Fragment.createAlertCompatForFragment(onInit: AlertBuilder<out AlertDialog>.() -> Unit): AlertBuilder<AlertDialog>? =
    activity?.createAlertCompatBase(onInit)

/** A confirmation of [messageRes] whose OK runs [onSubmit]. */
fun Fragment.createAlertCompatForFragment(@StringRes messageRes: Int, onSubmit: () -> Unit) = confirmDialog(messageRes, onConfirm = onSubmit)

/**
 * JvmName is needed because this plain function has the same JVM signature as the Fragment
 * extension overload it calls.
 */
@JvmName("createAlertCompatForFragmentOf")
fun createAlertCompatForFragment(fragment: Fragment, @StringRes messageRes: Int, @StringRes titleRes: Int?, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null) =
    fragment.createAlertCompatForFragment(messageRes, titleRes, onInit)

/**
 * Alias for showEditTextDialogForFragment with the same defaults.
 */
fun Fragment.showEditTextDialog(@StringRes titleRes: Int, @StringRes hintRes: Int, @StringRes messageRes: Int? = null, initialText: String? = null, inputType: Int = 0, onInit: ((EditText) -> Unit)? = null, onSubmit: (String) -> Int?) =
    showEditTextDialogForFragment(titleRes, hintRes, messageRes, initialText, inputType, onInit, onSubmit)

/**
 * Non-extension form for callers that cannot use the receiver syntax; it uses the default button
 * descriptions.
 */
fun showAlertWithButtonDescriptions(builder: AlertBuilder<out AlertDialog>?) = builder.showAlertWithButtonDescriptions()

/**
 * Null when the fragment is detached.
 */
fun Fragment.createAlertCompatWithMessageForFragment(message: String, title: String?, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)?): AlertBuilder<AlertDialog>? =
    activity?.createAlertCompatWithMessage(message, title, onInit)

/**
 * Renamed on the JVM for the same signature clash as the other fragment-parameter wrappers.
 */
@JvmName("createAlertCompatWithMessageOf")
fun createAlertCompatWithMessageForFragment(fragment: Fragment, message: String, title: String?, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)?): AlertBuilder<AlertDialog>? =
    fragment.createAlertCompatWithMessageForFragment(message, title, onInit)

/**
 * Finds the Activity, then builds on it with createAlertCompatBase, which looks the Activity up
 * again. The title is always set, while the message and view are set only when non-null. onInit
 * runs last.
 */
fun Context.createAlertCompatCustom(@StringRes titleRes: Int, view: View? = null, @StringRes messageRes: Int?, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog>? =
    ResourceHelper.getActivity(this)?.createAlertCompatBase {
        titleResource = titleRes

        if (messageRes != null)
            messageResource = messageRes

        if (view != null)
            customView = view

        onInit?.invoke(this)
    }

/**
 * String counterpart of the resource overload, with the same order: title, optional message,
 * optional view, then onInit.
 */
fun Context.createAlertCompatCustom(title: String, view: View?, message: String?, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)?): AlertBuilder<AlertDialog>? =
    ResourceHelper.getActivity(this)?.createAlertCompatBase {
        this.title = title

        if (message != null)
            this.message = message

        if (view != null)
            customView = view

        onInit?.invoke(this)
    }

fun Fragment.createAlertCompatCustomForFragment(@StringRes titleRes: Int, view: View? = null, @StringRes messageRes: Int?, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog>? =
    activity?.createAlertCompatCustom(titleRes, view, messageRes, onInit)

/**
 * Unlike the other builders, this passes the Context straight to Appcompat without finding an
 * Activity, so the result is never null. onClick gets the index of the tapped item, for example 2
 * for the third entry.
 */
fun Context.createAlertCompatSelector(title: CharSequence? = null, items: List<CharSequence>, onClick: (Int) -> Unit): AlertBuilder<AlertDialog> {
    val builder = Appcompat(this).apply {
        if (title != null)
            this.title = title

        items(items) { _, _, which -> onClick(which) }
    }
    return builder
}

/**
 * The fragment's isUsable() is checked at tap time, and the tap is dropped when it fails.
 */
fun Fragment.createAlertCompatSelectorForFragment(title: CharSequence? = null, items: List<CharSequence>, onClick: (Int) -> Unit): AlertBuilder<AlertDialog>? =
    activity?.createAlertCompatSelector(title, items) { if (isUsable()) onClick(it) }

@JvmName("createAlertCompatSelectorOf")
fun createAlertCompatSelectorForFragment(fragment: Fragment, title: CharSequence?, items: List<CharSequence>, onClick: (Int) -> Unit): AlertBuilder<AlertDialog>? =
    fragment.createAlertCompatSelectorForFragment(title, items, onClick)

/**
 * Prefers the heading view of the custom layout. Dialogs without it, such as the fallback progress
 * dialog, get the window title instead.
 */
fun Dialog.setProgressHeading(@StringRes headingRes: Int) {
    val tvHeading = findViewById<View>(R.id.tvProgressHeading) as? TextView

    if (tvHeading != null) {
        tvHeading.setText(headingRes)
        tvHeading.visibility = View.VISIBLE
    } else {
        setTitle(headingRes)
    }
}

/**
 * A null heading hides the heading view, so setProgressHeading(null) sets it to GONE. On a dialog
 * without the view, the title is set instead.
 */
fun Dialog.setProgressHeading(heading: String?) {
    val tvHeading = findViewById<View>(R.id.tvProgressHeading) as? TextView

    if (tvHeading != null) {
        tvHeading.text = heading
        tvHeading.visibility = heading?.let { View.VISIBLE } ?: View.GONE
    } else {
        setTitle(heading)
    }
}

/**
 * Does nothing when the layout has no message view; unlike the heading, there is no title
 * fallback.
 */
fun Dialog.setProgressMessage(@StringRes messageRes: Int) {
    val tvMessage = findViewById<View>(R.id.tvProgressMessage) as? TextView

    tvMessage?.let {
        it.setText(messageRes)
        it.visibility = View.VISIBLE
    }
}

/**
 * A null message hides the view; a non-null one shows it.
 */
fun Dialog.setProgressMessage(message: String?) {
    val tvMessage = findViewById<View>(R.id.tvProgressMessage) as? TextView

    tvMessage?.apply {
        text = message
        visibility = message?.let { View.VISIBLE } ?: View.GONE
    }
}

/**
 * Acts only on a dialog with a ProgressBar under android.R.id.progress. The percentage is 100 ×
 * progress / max as a double, rounded, formatted for the locale and followed by the locale's
 * percent sign. For example, progress 30 with max 200 gives 15.0 and shows "15%".
 */
fun Dialog.setProgressValue(progress: Int) {
    val pbProgress = findViewById<View>(android.R.id.progress) as? ProgressBar

    pbProgress?.apply {
        setProgress(progress)

        val progressValue = progress.toDouble()
        val percentageWhole = 100.0 * progressValue / max
        val percentage = "${ResourceHelper.formatInt(CommonHelpers.roundToInt(percentageWhole))}${getPercentSafe(ResourceHelper.getLocale())}"

        // The raw value is only shown when it differs from the percentage
        (this@setProgressValue.findViewById<View>(R.id.progress_number) as? TextView)?.apply {
            // The raw count is cleared when it equals the percentage, which is always the case
            // when max is 100. In the example above, 30 differs from 15.0, so "30" is shown next
            // to "15%".
            text = if (progressValue != percentageWhole)
                ResourceHelper.formatInt(progress)
            else
                null
        }

        (this@setProgressValue.findViewById<View>(R.id.progress_percent) as? TextView)?.text = percentage
    }
}

/**
 * Non-extension form that resolves all strings through ResourceHelper.getString rather than
 * through the context.
 */
fun showCheckBoxDialog(context: Context, @StringRes checkBoxTextRes: Int, @StringRes titleRes: Int, @StringRes messageRes: Int?, checked: Boolean, onInit: ((AlertBuilder<out AlertDialog>, View) -> Unit)?, onCheckedChange: (Boolean) -> Unit) =
    context.showCheckBoxDialog(ResourceHelper.getString(checkBoxTextRes), ResourceHelper.getString(titleRes), messageRes?.let { ResourceHelper.getString(it) }, checked, onInit, onCheckedChange)

/**
 * Uses the same theme choice and inflation as the progress dialog. The checkbox callback fires on
 * every toggle, immediately, and not on confirm. When onInit is given, it must add any buttons
 * itself; otherwise the dialog gets a single OK that only closes it. Returns null when there is no
 * Activity or showing fails.
 */
fun Context.showCheckBoxDialog(checkBoxText: String, title: String, message: String?, checked: Boolean, onInit: ((AlertBuilder<out AlertDialog>, View) -> Unit)?, onCheckedChange: (Boolean) -> Unit): AlertDialog? {
    val isDarkTheme = !ResourceHelper.isNightMode(this) && ResourceHelper.isDarkTheme(this)

    val styledContext = ContextThemeWrapper(this, if (isDarkTheme) R.style.StyledDialog_Dark else R.style.StyledDialog)
    styledContext.applyNeutralOverlay(isDarkTheme)
    val inflater = styledContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val v = inflater.inflate(
        R.layout.dialog_check_box,
        ResourceHelper.getActivity(this)?.window?.decorView as? ViewGroup,
        false
    )

    v.findViewById<CompoundButton>(android.R.id.checkbox).apply {
        isChecked = checked
        text = checkBoxText
        setOnCheckedChangeListener { _, isChecked -> onCheckedChange(isChecked) }
    }
    return createAlertCompatCustom(title, v, message) {
        // it(this, v) returns Unit, which is non-null, so the default OK button is added only when
        // onInit is null.
        onInit?.let { it(this, v) } ?: positiveButton(android.R.string.ok) {}
    }.showAlertWithButtonDescriptions()
}

/**
 * Resolves the title, hint and optional message through ResourceHelper before building the dialog.
 */
fun Context.showEditTextDialogRes(@StringRes titleRes: Int, @StringRes hintRes: Int, @StringRes messageRes: Int?, initialText: String? = null, inputType: Int = 0, onInit: ((EditText) -> Unit)? = null, onSubmit: (String) -> Int?) =
    showEditTextDialog(
        ResourceHelper.getString(titleRes), ResourceHelper.getString(hintRes),
        messageRes?.let { ResourceHelper.getString(it) }, initialText,
        inputType, onInit, onSubmit
    )

/**
 * Inflates the themed edit-text layout, configures the field, shows the dialog, and then wires OK
 * and the keyboard's done action to submitEditText. The wiring must come after show, because d and
 * the dialog's buttons exist only then.
 */
fun Context.showEditTextDialog(title: String, hint: String, message: String?, initialText: String?, inputType: Int, onInit: ((EditText) -> Unit)?, onSubmit: (String) -> Int?): AlertDialog? {
    val isDarkTheme = !ResourceHelper.isNightMode(this) && ResourceHelper.isDarkTheme(this)

    val styledContext = ContextThemeWrapper(this, if (isDarkTheme) R.style.StyledDialog_Dark else R.style.StyledDialog)
    styledContext.applyNeutralOverlay(isDarkTheme)
    val inflater = styledContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val v = inflater.inflate(
        R.layout.dialog_edit_text,
        ResourceHelper.getActivity(this)?.window?.decorView as? ViewGroup,
        false
    )
    val etInputArea = v.findViewById<TextInputLayout>(android.R.id.inputArea)
    val etEditText = v.findViewById<EditText>(android.R.id.input)

    // Any inputType that carries the text password variation bit gets the show/hide password
    // toggle.
    if (inputType and android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD != 0)
        etInputArea.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE

    etInputArea.hint = hint
    // TYPE_CLASS_TEXT is ORed in, so the default inputType of 0 becomes plain text.
    etEditText.inputType = inputType or android.text.InputType.TYPE_CLASS_TEXT
    etEditText.imeOptions = EditorInfo.IME_ACTION_DONE
    etEditText.setText(initialText)

    var d: AlertDialog? = null

    d = createAlertCompatCustom(title, v, message) {
        // The empty handlers only create the buttons. OK's click listener is replaced below, so a
        // click runs validation instead of the dialog's automatic dismiss.
        positiveButton(android.R.string.ok) {}
        negativeButton(android.R.string.cancel) {}
    }.showAlertWithButtonDescriptions()

    // The done action takes the same submit path as OK, so validation and dismissal behave the
    // same way.
    etEditText.onImeAction {
        submitEditText(etEditText, onSubmit, d)
    }

    // onInit gets the EditText after the dialog is already shown.
    onInit?.let { it(etEditText) }
    // Replacing the button's listener after show means only submitEditText decides whether the
    // dialog closes; cancel keeps its default dismiss.
    d?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
        submitEditText(etEditText, onSubmit, d)
    }

    // Null when no Activity was found or showing failed.
    return d
}

// Building alerts

fun Context.alertCompat(@StringRes messageRes: Int, @StringRes titleRes: Int? = null, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null) =
    createAlertCompat(messageRes, titleRes, onInit)

/**
 * Alias for createAlertCompatBase.
 */
fun Context.alertCompat(onInit: AlertBuilder<out AlertDialog>.() -> Unit) = createAlertCompatBase(onInit)

/**
 * Fragment alias; null when the fragment is detached.
 */
fun Fragment.alertCompat(@StringRes messageRes: Int, @StringRes titleRes: Int? = null, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null) =
    createAlertCompatForFragment(messageRes, titleRes, onInit)

fun Fragment.alertCompat(onInit: AlertBuilder<out AlertDialog>.() -> Unit) = createAlertCompatForFragment(onInit)

/**
 * Custom-view alert with no message text.
 */
fun Context.alertCompatCustom(@StringRes titleRes: Int, view: View? = null, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null) =
    createAlertCompatCustom(titleRes, view, null, onInit)

/**
 * Null when the fragment is detached; no message text is set.
 */
fun Fragment.alertCompatCustom(@StringRes titleRes: Int, view: View? = null, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null) =
    activity?.createAlertCompatCustom(titleRes, view, null, onInit)

/**
 * Alias for createAlertCompatCustom with no message.
 */
fun Context.createAlertCompatWithCustomView(@StringRes titleRes: Int, view: View?, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null) =
    createAlertCompatCustom(titleRes, view, null, onInit)

// Showing alerts

fun showCompat(builder: AlertBuilder<out AlertDialog>?): AlertDialog? = builder.showAlertWithButtonDescriptions()

/** Shows the dialog with content descriptions (keys) for its buttons; the neutral one defaults to the negative one's. */
@JvmName("showCompatExt")
fun AlertBuilder<out AlertDialog>?.showCompat(
    positiveKey: String = "popup.button.ok",
    negativeKey: String = "popup.button.cancel",
    neutralKey: String = negativeKey
): AlertDialog? = showAlertWithButtonDescriptions(positiveKey, negativeKey, neutralKey)

/**
 * Alias for the central show path, with the default button descriptions.
 */
fun AlertBuilder<out AlertDialog>?.showSafely(): AlertDialog? = showAlertWithButtonDescriptions()

/** Shows the built dialog unless its activity is finishing or gone (null then). */
@JvmName("showBuilderSafely")
fun AlertDialog.Builder.showSafely(): AlertDialog? {
    // If the builder's context is not an Activity, for example a theme wrapper, no lifecycle check
    // is made and show is tried anyway. A throw is logged and gives null.
    val activity = context as? android.app.Activity
    if (activity != null && (activity.isFinishing || activity.isDestroyed)) return null
    return try {
        show()
    } catch (t: Throwable) {
        logThrowable(5, t)
        null
    }
}

/** Shows the alert; the neutral button is described by [neutralTestKey] for tests. */
fun AlertBuilder<out AlertDialog>?.showAlertCompat(neutralTestKey: String): AlertDialog? =
    showAlertWithButtonDescriptions(neutralContentDescription = neutralTestKey)

/**
 * Alias for the central show path with the test keys as content descriptions.
 */
fun AlertBuilder<out AlertDialog>?.showWithTestKeys(
    positiveTestKey: String = "popup.button.ok",
    negativeTestKey: String = "popup.button.cancel",
    neutralTestKey: String = "popup.button.cancel"
): AlertDialog? = showAlertWithButtonDescriptions(positiveTestKey, negativeTestKey, neutralTestKey)

/** Describes the positive button of a shown alert by [testKey], for tests. */
fun AlertDialog?.withTestKey(testKey: String): AlertDialog? = this?.apply {
    // Only the positive button is changed; a dialog without one is returned unchanged.
    getButton(AlertDialog.BUTTON_POSITIVE)?.contentDescription = testKey
}

/** Shows the alert once the host is resumed, right away if it already is. */
fun AlertBuilder<out AlertDialog>?.showWhenResumed(): Unit? {
    // A null builder yields null; otherwise the result is Unit, which does not mean the dialog was
    // shown, since show failures are swallowed.
    val builder = this ?: return null
    // A builder whose context is not a LifecycleOwner is shown at once.
    val owner = builder.ctx as? LifecycleOwner
    if (owner == null || owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        builder.showAlertWithButtonDescriptions()
        return Unit
    }
    // The observer removes itself on the first resume and shows the dialog after a delay. On
    // destroy it removes itself without showing, and other events are ignored, so the dialog is
    // shown at most once.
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
        // OK runs onConfirm, and the dialog's default button handling then closes it. Cancel's
        // empty handler only closes it.
        positiveButton(android.R.string.ok) { onConfirm() }
        negativeButton(android.R.string.cancel) {}
    }

/**
 * Null when the fragment is detached.
 */
fun Fragment.confirmDialog(@StringRes messageRes: Int, @StringRes titleRes: Int? = null, onConfirm: () -> Unit) =
    activity?.confirmDialog(messageRes, titleRes, onConfirm)

/**
 * A null builder for a detached fragment goes through the null-safe show path and yields null.
 */
fun Fragment.showConfirmation(@StringRes messageRes: Int, onConfirm: () -> Unit) =
    confirmDialog(messageRes, onConfirm = onConfirm).showAlertWithButtonDescriptions()

/**
 * Null when the fragment is detached or showing fails.
 */
fun Fragment.showConfirmationMessage(message: String, title: String?, onConfirm: () -> Unit) =
    activity?.createAlertCompatWithMessage(message, title) {
        positiveButton(android.R.string.ok) { onConfirm() }
        negativeButton(android.R.string.cancel) {}
    }.showAlertWithButtonDescriptions()

/**
 * This context's own value is passed on, but strings are resolved by ResourceHelper. OK runs
 * onConfirm, while onCheckedChange still fires on each toggle before any confirm.
 */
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
        // Returning null from onSubmit closes the dialog after onConfirm. A failed check returns
        // the please_specify error instead, which is shown on the field and keeps the dialog open.
        onConfirm(input)
        null
    } else
        R.string.please_specify
}

/** A dialog listing [items]; [onClick] gets the index of the one tapped. Show it with showCompat(). */
fun selector(context: Context, title: CharSequence?, items: List<CharSequence>, onClick: (Int) -> Unit): AlertBuilder<AlertDialog> =
    context.createAlertCompatSelector(title, items, onClick)

/** An alert with [message] as text (and [title]); [onInit] adds the buttons. Show it with showCompat(). */
fun Context.alertCompat(message: String, title: String? = null, onInit: (AlertBuilder<out AlertDialog>.() -> Unit)? = null) =
    createAlertCompatWithMessage(message, title, onInit)
