/*
 * Binds a SeekBar to an optional text field so that either one can set a time in milliseconds or
 * an integer value. It also supplies the step conversions the time picker uses and a config flag
 * lookup. Each init function first detaches the old seek bar listener, then sets the range and the
 * starting value. If the field is an EditText, it adds a text watcher that parses typed input,
 * reports it and moves the seek bar. A shared ignorePickerChanges flag stops the seek bar from
 * overwriting text that was just typed. Callbacks get a second, clamped value after typing or when
 * a drag ends, and null during a drag.
 */
package com.dorderio.app.utilities.editor

import android.os.Build
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DateTimeKeyListener
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.dorderio.app.Dorderio
import com.dorderio.core.util.addOnAfterTextChangedListener
import com.dorderio.core.util.addOnAfterTextChangedListenerInViews
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.trimmedText
import app.display.formatTime
import com.dorderio.core.util.parseDate
import app.display.formatInt
import app.listeners.EditorFocusListener
import app.core.logError
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Progress steps are sized by precision through toProgress and toMillis, and with the default 3
 * each step is one millisecond. After typing, p gets the raw time and the clamped time. On each
 * user drag step it gets the time and null, and when a drag ends it gets the time twice. Returns
 * the text watcher, or null when mainPicker is not an EditText.
 */
inline fun SeekBar.initTimePicker(
    mainPicker: TextView? = null,
    forceMinValueMillis: Long = 0L,
    forceMaxValueMillis: Long = max.toLong(),
    forceValueMillis: Long? = mainPicker?.trimmedText?.parseDate()?.time,
    precision: Int = 3,
    hasRightContainer: Boolean = false,
    a11yValue: String? = null,
    noinline onDone: (() -> Unit)? = null,
    noinline l: ((hasFocus: Boolean) -> Unit)? = null,
    noinline p: ((progress: Long, progressRounded: Long?) -> Unit)?
): TextWatcher? = run {
    // Set by the text watcher and cleared by the next onProgressChanged, and while it is set the
    // seek bar leaves the text alone.
    var ignorePickerChanges = false

    // Cleared first so that changing max and progress below does not fire a listener left over
    // from an earlier call.
    setOnSeekBarChangeListener(null)

    // seek bar progress can't be negative, so it is counted from the minimum value

    if (forceMaxValueMillis > 0L)
        // Example: min -1000, max 5000 and precision 1 give 6000 / 100 = 60 steps. When the max is
        // zero or negative, this is skipped and the bar keeps its existing max.
        max = (forceMaxValueMillis - forceMinValueMillis).toProgress(precision)

    // The starting value is written to both views before the new listener is attached, so it
    // produces no callback.
    if (forceValueMillis != null) {
        mainPicker?.text = forceValueMillis.formatTime()
        progress = (forceValueMillis - forceMinValueMillis).toProgress(precision)
    }

    val pickerWatcher = if (mainPicker is EditText) {
        // Before API 26 the default-locale instance is used, and from then on the first IME hint
        // locale is used, or null when that list is empty.
        mainPicker.keyListener = if (Build.VERSION.SDK_INT < 26)
            DateTimeKeyListener.getInstance(null)
        else
            DateTimeKeyListener.getInstance(mainPicker.imeHintLocales?.takeIf {
                !it.isEmpty
            }?.get(0))

        // A sign is allowed only when the range reaches below zero, and decimals are always
        // allowed.
        mainPicker.inputType =
            (if (forceMinValueMillis < 0L) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED else InputType.TYPE_CLASS_NUMBER) or
            InputType.TYPE_NUMBER_FLAG_DECIMAL

        mainPicker.addOnAfterTextChangedListener {
            ignorePickerChanges = true // keeps the seek bar from writing its progress back into the text being typed

            val text = it?.toString() ?: return@addOnAfterTextChangedListener
            val millis = text.parseDate()?.time ?: return@addOnAfterTextChangedListener

            // The second argument is the typed time clamped to the range, so 7000 with a max of
            // 5000 gives 5000, while the first argument stays unclamped.
            p?.invoke(millis, millis.coerceIn(forceMinValueMillis, forceMaxValueMillis))

            progress = (millis - forceMinValueMillis).toProgress(precision)
        }.also {
            mainPicker.imeOptions = EditorInfo.IME_ACTION_DONE or
                EditorInfo.IME_FLAG_NO_FULLSCREEN

            mainPicker.clearFocusOnImeAction(null)

            // Done on the keyboard clears the field's focus, and focus changes are passed to l
            // through EditorFocusListener.
            mainPicker.onFocusChangeListener = EditorFocusListener(hasRightContainer, l)
        }
    } else null

    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // Inverse of the mapping above: progress 15 at precision 1 with min -1000 gives 1500 -
            // 1000 = 500 ms.
            val millis = progress.toMillis(precision) + forceMinValueMillis

            if (!ignorePickerChanges)
                mainPicker?.text = millis.formatTime()

            ignorePickerChanges = false

            // Changes made in code, including those from the text watcher, are not reported here.
            if (fromUser)
                p?.invoke(millis, null)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            mainPicker?.clearFocus()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            val millis = progress.toMillis(precision) + forceMinValueMillis

            // The end of a drag is the only seek bar event that sends a non-null second value.
            p?.invoke(millis, millis)
        }
    })

    pickerWatcher
}

/**
 * Same wiring as initTimePicker, but for whole numbers with one progress step per unit. After
 * typing, the clamped value passed to listener is bounded by expectedMaxValue rather than
 * forceMaxValue.
 */
inline fun SeekBar.initValuePicker(
    mainPicker: TextView? = null,
    forceMinValue: Int = 0,
    forceMaxValue: Int = max,
    expectedMaxValue: Int = forceMaxValue,
    forceValue: Int? = null,
    hasRightContainer: Boolean = false,
    incrementsPerPercent: Int = 10,
    a11yValue: String? = null,
    noinline listener: (progress: Int, progressRounded: Int?) -> Unit
): TextWatcher? = run {
    var ignorePickerChanges = false

    if (a11yValue != null)
        contentDescription = a11yValue

    setOnSeekBarChangeListener(null)

    // seek bar progress can't be negative, so it is counted from the minimum value

    max = forceMaxValue - forceMinValue

    if (forceValue != null) {
        mainPicker?.text = forceValue.formatInt()
        progress = forceValue - forceMinValue
    }

    val pickerWatcher = if (mainPicker is EditText) {
        mainPicker.inputType = InputType.TYPE_CLASS_NUMBER or
            if (forceMinValue < 0) InputType.TYPE_NUMBER_FLAG_SIGNED else 0

        mainPicker.addOnAfterTextChangedListenerInViews {
            ignorePickerChanges = true // keeps the seek bar from writing its progress back into the text being typed

            val text = it?.toString() ?: return@addOnAfterTextChangedListenerInViews
            // Typed text is parsed as a decimal and rounded, so "12.6" becomes 13, and unparseable
            // text ends the callback early.
            val value = (text.toDoubleOrNull() ?: return@addOnAfterTextChangedListenerInViews).roundToInt()

            listener(value, value.coerceIn(forceMinValue, expectedMaxValue))

            // The seek bar clamps out-of-range values itself, while listener has already received
            // the unclamped value.
            progress = value - forceMinValue
        }.also {
            mainPicker.imeOptions = EditorInfo.IME_ACTION_DONE or
                EditorInfo.IME_FLAG_NO_FULLSCREEN

            mainPicker.clearFocusOnImeAction(null)

            mainPicker.onFocusChangeListener = EditorFocusListener(hasRightContainer, null)
        }
    } else null

    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            val value = progress + forceMinValue

            if (!ignorePickerChanges)
                mainPicker?.text = value.formatInt()

            ignorePickerChanges = false

            if (fromUser)
                listener(value, null)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            mainPicker?.clearFocus()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            val value = progress + forceMinValue

            listener(value, value)
        }
    })

    pickerWatcher
}

/**
 * Host and path fragments, some ending in a query prefix, kept as plain strings rather than
 * patterns.
 */
val blockedUrls = arrayOf(
    "/assets/build/",
    "fonts.googleapis.com/",
    "/gtm.js?id=",

    "/all.js",
    "/analytics.js",
    "/doescoverpageexist",
    "/favicon",
    "/api/user/current",
    "/business/users/me",
    "/logos/editor_logo.png",
    "/logos/webrand-logo.png",
    "/impression.php/",
    "/connect/xd_arbiter/",
    "/connect/ping?client_id=",
    "/library/fonts",
    "/api/page/by_pagenumber",
    "/api/management/formatgroups",
    "/r/collect",
    "/ads/ga-audiences",
    "/brand/companies",
    "/brand/designs"
)

// Precision 0 to 2 means one progress step is a second, a tenth or a hundredth of a second
fun Long.toProgress(precision: Int): Int {
    // Outside 0..2 the millisecond count is used as progress directly, and toInt keeps only the
    // low 32 bits of larger values.
    val i = this.toInt()

    // Example: at precision 0, 2500 ms becomes 2.5, which rounds to 3 steps, and toMillis turns 3
    // back into 3000 ms.
    return if (precision !in 0..2)
        i
    else
        (this / 10.0.pow(3 - precision)).roundToInt()
}

fun Int.toMillis(precision: Int): Long {
    val l = this.toLong()

    // This is an exact inverse only for times that are whole multiples of the step, and the else
    // branch cannot be reached because of the range check above.
    return if (precision !in 0..2)
        l
    else
        l * when (precision) {
            0 -> 1000L
            1 -> 100L
            2 -> 10L
            else -> throw IllegalStateException("Impossible state")
        }
}

fun isEditorFeatureEnabled(key: String): Boolean {
    // A missing config is logged and then gives false, the same result as a missing editor object
    // or a missing key.
    if (Dorderio.config == null)
        logError(Exception("Can't get supported in Editor, disabling $key"))

    return Dorderio.config?.optJSONObject("editor")?.optBoolean(key, false) ?: false
}
