/*
 * Lets the user choose a color with hue and saturation/value sliders, a hex field or a no-color
 * button, then returns it to the target fragment under the "item" extra and pops the back stack.
 * Every input funnels into setColor or updateColorViews. setHsvPickers moves the sliders, and
 * updateColorViews redraws the preview, labels and hex text and records currentColor. Writing to a
 * slider or the hex field from code fires the same listeners as the user does. So a one-shot
 * boolean flag is raised just before such a write, and the next callback clears it and skips its
 * echo. Views are looked up through a cache that is emptied when the view is destroyed.
 */
package com.dorderio.app.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import app.core.ErrorLog
import app.core.FragmentUtils
import app.display.ResourceHelper
import com.azeesoft.lib.colorpicker.ColorPickerCompatScrollView
import com.azeesoft.lib.colorpicker.HuePicker
import com.azeesoft.lib.colorpicker.SatValPicker
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.colorToHsv
import com.dorderio.app.utilities.editor.hsiSeekBar
import com.dorderio.app.utilities.getRecentColors
import com.dorderio.app.utilities.hsvToIntArray
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.app.utilities.tintDrawableOrDefault
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addTextReplacer
import com.dorderio.core.util.getPercentSafe
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.setToastOnLongClick
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.invitations.R

class CustomColorPicker : ScreenFragment() {
    companion object {
        const val NO_INDEX = 0
    }


    // Parameters -------------------------------------------------------------------------------------------------------

    private var suppressHexCallback = false
    /**
     * Set by setHsvPickers and consumed by the next SatValPicker color callback. That callback
     * then skips updateColorViews, so the color the slider reports back does not overwrite the
     * exact color just applied.
     */
    private var hsvUpdating: Boolean = false
    /**
     * One-shot: when true, the next hue callback does not push its integer progress into the
     * SatValPicker, because setHsvPickers sets the exact float hue itself right after.
     */
    private var skipCpFragmentUpdate = false
    /**
     * One-shot: when true, the next hue callback leaves the H label as it is.
     */
    private var skipCpFragmentHueUpdate = false
    /**
     * Last applied color and the value the pick button returns; setColor does nothing for a color
     * equal to this one.
     */
    @JvmField var currentColor: Int = 0
    private var currentHsv: IntArray = IntArray(3)
    @JvmField var showBrandKitAndAddToRecent = true
    /** Hides the no color option */
    private var disableNoColorOption = false
    override val screen: Screen
        get() = Screen.CUSTOM_COLOR_PICKER

    override val layoutId: Int
        get() = R.layout.fragment_custom_color_picker

    // Methods ------------------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both flags keep their field defaults when the arguments omit them.
        showBrandKitAndAddToRecent = FragmentUtils.argumentsBundle(this)
            .getBoolean("argShowBrandKitAndAddToRecent", showBrandKitAndAddToRecent)
        disableNoColorOption = FragmentUtils.argumentsBundle(this)
            .getBoolean("argDisableNoColorOption", disableNoColorOption)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cached views belong to the destroyed hierarchy, so clearing forces fresh lookups
        // once the view is recreated.
        viewCache.clear()
    }

    override fun setVisibleToUser(visible: Boolean) {
        // Redraws the hue picker 10 ms after the screen becomes visible; hiding does nothing.
        if (visible)
            (findViewCached(R.id.huePicker) as HuePicker).postInvalidateDelayed(10L)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(savedInstanceState: Bundle?) {
        colorPicker.button.done.set(findViewCached(R.id.bPick))
        colorPicker.button.noColor.set(findViewCached(R.id.bNoColor))
        colorPicker.button.hsv.set(findViewCached(R.id.bHsv))
        colorPicker.button.rgb.set(findViewCached(R.id.bRgb))
        colorPicker.button.clearHex.set(findViewCached(R.id.bClear))
        colorPicker.textField.hex.set(findViewCached(R.id.etHex))
        colorPicker.slider.hue.set(findViewCached(R.id.huePicker))
        colorPicker.slider.satVal.set(findViewCached(R.id.satValPicker))
        // A value of 0 means there is no previous color; this covers a missing argument and
        // Color.TRANSPARENT. The old preview and its arrow are then hidden instead of being shown
        // as transparent.
        val originalColor = FragmentUtils.argumentsBundle(this).getInt("item")
        if (originalColor != 0)
            findViewCached(R.id.vOldColorPreviewBox)!!.setBackgroundColor(originalColor)
        else {
            findViewCached(R.id.flOldColorPreviewBox)!!.visibility = View.INVISIBLE
            findViewCached(R.id.ivArrowRight)!!.visibility = View.INVISIBLE
        }

        (findViewCached(R.id.etHex) as TextInputEditText).filters = arrayOf(InputFilter.AllCaps())

        // Keeps at most 8 hex digits and applies the typed color
        (findViewCached(R.id.etHex) as TextInputEditText).addTextReplacer {
            // This is the text change caused by updateColorViews writing the hex itself. Clearing
            // the flag here means only that one change is skipped and setColor is not re-entered.
            if (suppressHexCallback) {
                suppressHexCallback = false
                null
            } else {
                // Anything other than digits and A-F is removed first, so "#FF-00-AA" becomes
                // "FF00AA"; then "FF00AA11223344" is cut to "FF00AA11". Text that parseHexColor
                // rejects still replaces the field but leaves the color unchanged.
                var hex = Regex("[^0-9A-F]+").replace(it, "")
                if (hex.length > 8)
                    hex = hex.substring(0, 8)
                ResourceHelper.parseHexColor(hex, 3)?.let { color ->
                    setColor(color)
                }
                hex
            }
        }

        findViewCached(R.id.bClear)!!.setOnClickListener {
            (findViewCached(R.id.etHex) as TextInputEditText).setText("")
            (findViewCached(R.id.etHex) as TextInputEditText).requestFocus()
        }

        (findViewCached(R.id.huePicker) as HuePicker).hsiSeekBar { progress, _ ->
            if (FragmentUtils.isAttached(this)) {
                // Exceptions from the slider or label updates are logged instead of escaping the
                // listener.
                try {
                    if (skipCpFragmentUpdate)
                        skipCpFragmentUpdate = false
                    else
                        (findViewCached(R.id.satValPicker) as SatValPicker).setHue(progress.toFloat())

                    if (skipCpFragmentHueUpdate)
                        skipCpFragmentHueUpdate = false
                    else
                        (findViewCached(R.id.tvHue) as TextView).text = "H: ${ResourceHelper.format(progress)} °"
                } catch (t: Throwable) {
                    ErrorLog.log(6, t)
                }
            }
        }
        (findViewCached(R.id.huePicker) as HuePicker).setBitmapGenerationFailedListener {
            if (FragmentUtils.isAttached(this))
                // Retries bitmap generation after one second through PostHueRedraw, but only while
                // the fragment is attached.
                runAfterDelay(1000L, PostHueRedraw(this))
        }

        (findViewCached(R.id.satValPicker) as SatValPicker).setOnColorSelectedListener { color, _ ->
            if (hsvUpdating)
                hsvUpdating = false
            else
                updateColorViews(color)
        }

        (findViewCached(R.id.huePicker) as HuePicker)
            .setColorPickerCompatScrollView(findViewCached(R.id.sv) as ColorPickerCompatScrollView)
        (findViewCached(R.id.satValPicker) as SatValPicker)
            .setColorPickerCompatScrollView(findViewCached(R.id.sv) as ColorPickerCompatScrollView)

        findViewCached(R.id.bHsv)!!.setOnClickListener { onClick(it) }
        findViewCached(R.id.bRgb)!!.setOnClickListener { onClick(it) }

        // Delivers currentColor to the target fragment under "item" and closes the picker; with no
        // target fragment, only the back stack is popped.
        findViewCached(R.id.bPick)!!.setOnClickListener {
            val data = Intent().putExtra("item", currentColor)
            targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
            parentFragmentManager.popBackStack()
        }

        if (disableNoColorOption)
            findViewCached(R.id.bNoColor)!!.visibility = View.GONE
        else {
            val background = (findViewCached(R.id.ivNoColorCircle) as android.widget.ImageView).background
            background.tintDrawableOrDefault(-1, ResourceHelper.getFragmentBackgroundColor(this))
            findViewCached(R.id.bNoColor)!!.setToastOnLongClick(R.string.transparent)
            findViewCached(R.id.bNoColor)!!.setOnClickListener {
                // No color is returned as Color.TRANSPARENT, the same 0 that hides the old preview
                // when passed back in.
                val data = Intent().putExtra("item", Color.TRANSPARENT)
                targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
                parentFragmentManager.popBackStack()
            }
        }

        // Start the hue pickers from a colorful color: skip transparent and grey ones,
        // trying the recent colors first and then the accent color
        var color = originalColor
        var recentColors: List<Int>? = null
        var index = 0
        // Loops while the candidate is 0 or grey, meaning equal red, green and blue, as in
        // 0xFF808080. Recent colors are fetched once, on the first pass, and walked in order. When
        // they run out, the accent color is taken without being tested.
        while (color == 0 || Color.red(color) == Color.green(color) && Color.green(color) == Color.blue(color)) {
            if (recentColors == null)
                recentColors = getRecentColors()
            if (index >= recentColors.size) {
                color = ResourceHelper.getFragmentAccentColor(this)
                break
            }
            color = recentColors[index]
            index++
        }

        val hsv = color.colorToHsv()
        // Dull colors keep their hue but get full saturation and value, so HSV (240, 0.5, 0.1)
        // becomes (240, 1, 1), pure blue.
        if (hsv[1] < 0.2 || hsv[2] < 0.2) {
            hsv[1] = 1f
            hsv[2] = 1f
            color = Color.HSVToColor(hsv)
        }

        // When a grey or dull original was replaced, the preview, labels and hex show the original
        // while only the sliders move to the substitute hue. Otherwise setColor applies the start
        // color everywhere.
        if (originalColor != color && originalColor != 0) {
            updateColorViews(originalColor)
            // Computed from the hue picker's progress before setHsvPickers moves it, so the H
            // label is left alone only when the progress really changes.
            skipCpFragmentHueUpdate = (findViewCached(R.id.huePicker) as HuePicker).progress != Math.rint(color.colorToHsv()[0].toDouble()).toInt()
            setHsvPickers(color.colorToHsv())
        } else
            setColor(color)
    }

    /**
     * Records the color and HSV, then redraws the new preview and the S/V labels; with updateHex
     * false, the hex field and R/G/B labels stay untouched. The HSV defaults to one derived from
     * the color, but callers holding exact integer values pass them so nothing is rounded again.
     */
    fun updateColorViews(color: Int, hsv: IntArray = color.colorToHsv().hsvToIntArray(), updateHex: Boolean = true) {
        findViewCached(R.id.vNewColorPreviewBox)!!.setBackgroundColor(color)
        currentColor = color
        currentHsv = hsv
        val percent = ResourceHelper.symbols.getPercentSafe().toString()
        (findViewCached(R.id.tvSat) as TextView).text = "S: ${ResourceHelper.format(hsv[1])} $percent"
        (findViewCached(R.id.tvVal) as TextView).text = "V: ${ResourceHelper.format(hsv[2])} $percent"

        if (updateHex) {
            val hexColor = ResourceHelper.parseColor((findViewCached(R.id.etHex) as TextInputEditText).getTrimmedText())
            // The field is rewritten only when its text parses to a different color, so text that
            // already names this color, such as what the user just typed, stays in place.
            // substring(1) drops the first character of ResourceHelper.hex's result.
            if (hexColor != color) {
                suppressHexCallback = true
                (findViewCached(R.id.etHex) as TextInputEditText).setText(ResourceHelper.hex(color).substring(1))
            }
            (findViewCached(R.id.tvRed) as TextView).text = "R: ${ResourceHelper.format(Color.red(color))}"
            (findViewCached(R.id.tvGreen) as TextView).text = "G: ${ResourceHelper.format(Color.green(color))}"
            (findViewCached(R.id.tvBlue) as TextView).text = "B: ${ResourceHelper.format(Color.blue(color))}"
        }
    }

    fun setColor(color: Int) {
        // Guarded by equality, so applying the current color again does not move the sliders or
        // rewrite the labels.
        if (currentColor != color) {
            currentColor = color
            setHsvPickers(color.colorToHsv())
            updateColorViews(color)
        }
    }

    fun setHsvPickers(hsv: FloatArray) {
        (findViewCached(R.id.satValPicker) as SatValPicker).setCanUpdateHexVal(false)
        hsvUpdating = true
        // The hue picker takes whole degrees, so 200.6 becomes 201, while setHue below still
        // receives the exact 200.6.
        val hue = Math.rint(hsv[0].toDouble()).toInt()
        // Compared before the progress is assigned, so the flag is raised only when the assignment
        // below changes it.
        skipCpFragmentUpdate = (findViewCached(R.id.huePicker) as HuePicker).progress != hue
        (findViewCached(R.id.satValPicker) as SatValPicker).setSaturationAndValue(hsv[1], hsv[2], false)
        (findViewCached(R.id.huePicker) as HuePicker).progress = hue
        (findViewCached(R.id.satValPicker) as SatValPicker).setHue(hsv[0])
    }

    private fun onClick(view: View) {
        // Sets the selection of the HSV and RGB buttons so that exactly one of them is selected.
        val hsvSelected = view.id == R.id.bHsv
        findViewCached(R.id.bHsv)!!.isSelected = hsvSelected
        findViewCached(R.id.bRgb)!!.isSelected = !hsvSelected
    }

    fun onEventMainThread(event: Event) {
        // Only cmdColorValueEdited is handled, and only while attached. With HSV data, the float
        // HSV goes to the sliders and the integer HSV from extra goes to the labels, so neither is
        // recomputed from the color and setColor's equality guard is bypassed. Without it,
        // setColor derives both.
        if (event.command == "cmdColorValueEdited" && FragmentUtils.isAttached(this)) {
            val color = event.number
            val hsv = event.data
            if (hsv != null) {
                setHsvPickers(hsv as FloatArray)
                updateColorViews(color, event.extra as IntArray)
            } else
                setColor(color)
        }
    }

    // Cache -------------------------------------------------------------------------------------------------------

    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Looks a view up once and caches it. Returns null while the fragment has no view; a missing
     * id is not cached, so it is searched again on the next call.
     */
    fun findViewCached(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            cached = view?.findViewById<View>(id) ?: return null
            viewCache[id] = cached
        }
        return cached
    }

    override fun clearViewCache() {
        viewCache.clear()
    }
}
