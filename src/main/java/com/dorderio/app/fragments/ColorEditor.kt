/*
 * Edits one color in a dialog, either as red/green/blue or as hue/saturation/value integers,
 * depending on the type of the "item" argument. onCreate sets rgbMode, the starting value and
 * setupViews. layoutRes then picks the matching layout, and initContent fills and range-limits the
 * fields only when setupViews is true. OK, or the IME action on the last field, calls submitColor,
 * which reads the fields, posts a cmdColorValueEdited Event if the value changed, and dismisses.
 * Every field lookup goes through findCachedView, whose cache is emptied when the view is
 * destroyed or clearViews runs.
 */
package com.dorderio.app.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.hsvToIntArray
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.app.utilities.test.popup
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.addTextReplacer
import com.dorderio.core.util.getPercentSafe
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.parseIntegerPlain
import com.dorderio.core.util.parseIntegerUpTo
import com.dorderio.core.util.trimmedText
import com.dorderio.core.view.TextInputEditText
import com.dorderio.invitations.R
import app.display.ResourceHelper

class ColorEditor : DialogScreenFragment() {
    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * Chooses the layout, the initContent branch and the submitColor branch. It is assigned in
     * onCreate, so layoutRes reflects the argument only when read after that.
     */
    var rgbMode = false
    var originalColor = 0
    /**
     * Compared element by element with the integers typed into the fields (hue up to 360,
     * saturation and value as whole percents), so it must use those same units.
     */
    var originalHsv = intArrayOf(0, 0, 0)
    /**
     * Maps view ids to views found in the current hierarchy.
     */
    var viewCache: MutableMap<Int, View> = mutableMapOf()

    override val title get() = "Color Editor"

    override val layoutRes get() = if (rgbMode) R.layout.dialog_edit_rgb else R.layout.dialog_edit_hsv
    var setupViews = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Int selects RGB with a start color, and IntArray or FloatArray select HSV with a start
        // value. Boolean gives only the mode, and a missing or other argument falls back to RGB;
        // both of these skip field setup.
        when (val item = arguments?.get("item")) {
            is Int -> {
                rgbMode = true
                originalColor = item
            }
            is IntArray -> {
                rgbMode = false
                originalHsv = item
            }
            is FloatArray -> {
                rgbMode = false
                originalHsv = item.hsvToIntArray()
            }
            is Boolean -> {
                rgbMode = item
                // Without setup the fields keep their layout contents and get no range replacers
                // or IME submit, yet OK still reads them in submitColor.
                setupViews = false
            }
            else -> {
                rgbMode = true
                setupViews = false
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy; clearing forces findCachedView to look
        // them up again in the next one.
        viewCache.clear()
    }

    override fun configureAlert(db: AlertDialog.Builder) {
        // submitColor dismisses by itself, so OK needs no separate dismiss.
        db.setPositiveButton(android.R.string.ok) { _, _ -> submitColor() }
        db.setNegativeButton(android.R.string.cancel) { _, _ -> dismiss() }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        if (setupViews) {
            if (rgbMode) {
                colorPicker.textField.rgbRed.set(findCachedView(R.id.etRed) as TextInputEditText)
                colorPicker.textField.rgbGreen.set(findCachedView(R.id.etGreen) as TextInputEditText)
                colorPicker.textField.rgbBlue.set(findCachedView(R.id.etBlue) as TextInputEditText)

                (findCachedView(R.id.etRed) as TextInputEditText).setText(ResourceHelper.formatInt(Color.red(originalColor)))
                (findCachedView(R.id.etGreen) as TextInputEditText).setText(ResourceHelper.formatInt(Color.green(originalColor)))
                (findCachedView(R.id.etBlue) as TextInputEditText).setText(ResourceHelper.formatInt(Color.blue(originalColor)))

                (findCachedView(R.id.etRed) as TextInputEditText).addTextReplacer { s ->
                    s.parseIntegerUpTo(255)?.let(ResourceHelper::formatInt)
                }

                (findCachedView(R.id.etGreen) as TextInputEditText).addTextReplacer { s ->
                    s.parseIntegerUpTo(255)?.let(ResourceHelper::formatInt)
                }

                (findCachedView(R.id.etBlue) as TextInputEditText).addTextReplacer { s ->
                    s.parseIntegerUpTo(255)?.let(ResourceHelper::formatInt)
                }

                (findCachedView(R.id.etBlue) as TextInputEditText).onImeAction {
                    // The IME action on blue, the last RGB field, submits exactly as OK does.
                    submitColor()
                }
            } else {
                colorPicker.textField.hsvHue.set(findCachedView(R.id.etHue) as TextInputEditText)
                colorPicker.textField.hsvSat.set(findCachedView(R.id.etSat) as TextInputEditText)
                colorPicker.textField.hsvVal.set(findCachedView(R.id.etVal) as TextInputEditText)

                // Taken from the locale's decimal format symbols to label the saturation and value
                // fields, which hold whole percents.
                val percentSymbol = ResourceHelper.decimalFormatSymbols().getPercentSafe().toString()
                (findCachedView(R.id.tvSatPercent) as TextView).text = percentSymbol
                (findCachedView(R.id.tvValPercent) as TextView).text = percentSymbol

                (findCachedView(R.id.etHue) as TextInputEditText).setText(ResourceHelper.formatInt(originalHsv[0]))
                (findCachedView(R.id.etSat) as TextInputEditText).setText(ResourceHelper.formatInt(originalHsv[1]))
                (findCachedView(R.id.etVal) as TextInputEditText).setText(ResourceHelper.formatInt(originalHsv[2]))

                (findCachedView(R.id.etHue) as TextInputEditText).addTextReplacer { s ->
                    s.parseIntegerUpTo(360)?.let(ResourceHelper::formatInt)
                }

                (findCachedView(R.id.etSat) as TextInputEditText).addTextReplacer { s ->
                    s.parseIntegerUpTo(100)?.let(ResourceHelper::formatInt)
                }

                (findCachedView(R.id.etVal) as TextInputEditText).addTextReplacer { s ->
                    s.parseIntegerUpTo(100)?.let(ResourceHelper::formatInt)
                }

                (findCachedView(R.id.etVal) as TextInputEditText).onImeAction {
                    submitColor()
                }
            }
        }
    }

    override fun onShowAlertDialog(dialog: AlertDialog) {
        popup.button.ok.set(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        popup.button.cancel.set(dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
    }

    // Posts the edited color only when it differs from the one the editor was opened with
    fun submitColor() {
        if (rgbMode) {
            // Empty or unparsable text counts as 0; red "", green "128", blue "255" gives
            // Color.rgb(0, 128, 255).
            val red = findCachedView(R.id.etRed).let { it as TextInputEditText }.trimmedText.parseIntegerPlain() ?: 0
            val green = findCachedView(R.id.etGreen).let { it as TextInputEditText }.trimmedText.parseIntegerPlain() ?: 0
            val blue = findCachedView(R.id.etBlue).let { it as TextInputEditText }.trimmedText.parseIntegerPlain() ?: 0
            // Color.rgb always produces full alpha, so an originalColor with lower alpha compares
            // as changed even when the channels match.
            val color = Color.rgb(red, green, blue)

            if (color != originalColor)
                Event("cmdColorValueEdited", number = color).post(0L)
        } else {
            val hue = findCachedView(R.id.etHue).let { it as TextInputEditText }.trimmedText.parseIntegerPlain() ?: 0
            val sat = findCachedView(R.id.etSat).let { it as TextInputEditText }.trimmedText.parseIntegerPlain() ?: 0
            val value = findCachedView(R.id.etVal).let { it as TextInputEditText }.trimmedText.parseIntegerPlain() ?: 0

            // Android's HSV float form takes hue in degrees and saturation/value in 0..1, so the
            // percents are divided by 100; 200, 50, 80 becomes [200f, 0.5f, 0.8f].
            val hsv = floatArrayOf(hue.toFloat(), sat / 100f, value / 100f)
            // This integer triple is what gets compared with originalHsv and sent as the event's
            // extra.
            val hsbInt = intArrayOf(hue, sat, value)

            if (!hsbInt.contentEquals(originalHsv)) {
                Event(
                    "cmdColorValueEdited",
                    number = Color.HSVToColor(hsv),
                    data = hsv,
                    extra = hsbInt
                ).post(0L)
            }
        }

        // Runs whether or not an event was posted, so an unchanged color simply closes the dialog.
        dismiss()
    }

    fun findCachedView(id: Int): View? {
        // getOrPut stores only a found view. The return null inside the lambda leaves
        // findCachedView without inserting anything, so a missing root or id is looked up again on
        // the next call.
        return viewCache.getOrPut(id) {
            view?.findViewById(id) ?: return null
        }
    }

    /**
     * Empties the cache the same way onDestroyView does, so later lookups go back to the live
     * view.
     */
    override fun clearViews() {
        viewCache.clear()
    }
}
