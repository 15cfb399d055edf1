/*
 * Shows the font picker as a pager of font-picker pages, plus a text size row whose visibility
 * depends on the element being edited. loadPages decides which pages exist, and setPageFragment
 * gives each page a copy of this fragment's arguments and, for the first two pages, a brand kit
 * context. The size row is checked in onCreateView and again after each cmdSilentUpdate, which
 * merges the new arguments first. Font choices and scale changes arrive as events and are written
 * back into the arguments or the slider.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.editor.initValuePicker
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.test.fontPicker
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.view.SeekBar
import com.dorderio.core.view.TextInputEditText
import com.dorderio.invitations.R
import app.display.ScreenProvider
import app.display.hideKeyboard
import app.display.intResource
import app.display.stringResource
import app.editor.BasePagerFragment
import app.model.FontVariant
import org.json.JSONObject
import app.core.argumentsOf
import com.dorderio.app.utilities.putFontFamily
import app.core.textSizeArg
import kotlin.math.roundToInt

class PullOutFontPicker : BasePagerFragment() {
    override val screen = Screen.PULL_OUT_FONT_PICKER
    override val layoutRes = R.layout.fragment_pull_out_font_picker

    /**
     * Watcher that the last updateTextSize call put on etSize, kept so the next call can remove it
     * before adding another.
     */
    private var sizeTextWatcher: TextWatcher? = null

    fun updateTextSizeVisibility() {
        // -1 means no element type was passed; the check below then treats it like plain text.
        val elementTypeIndex = argumentsOf.getInt("argElementType", -1)

        // Text stickers always show the size controls, other elements only when text font size is allowed for plain text
        if (elementTypeIndex != ElementType.textSticker.ordinal) {
            // argRestrictions must be present, or the non-null assertion throws; it is read only
            // for elements that are not text stickers.
            val restrictions = JSONObject(argumentsOf.getString("argRestrictions")!!)
            // The row is hidden when plain text font size is switched off, or when a known element
            // type other than text is being edited; index -1 with the flag allowed keeps the row.
            if (!restrictions.optJSONObject(ElementType.text.key).getBooleanOrTrue("text_font_size") || elementTypeIndex >= 0 && ElementType.values()[elementTypeIndex] != ElementType.text) {
                view?.findViewById<LinearLayout>(R.id.llSize)?.visibility = View.GONE
                return
            }
        }

        updateTextSize(textSizeArg)
    }

    fun updateTextSize(size: Int) {
        // Removing the previous watcher first stops repeated calls, from scale events and silent
        // updates, from stacking listeners that would each post the size event.
        sizeTextWatcher?.let { view?.findViewById<TextInputEditText>(R.id.etSize)?.removeTextChangedListener(it) }

        // Binds the seek bar and etSize through initValuePicker with 8, the text_size_max resource
        // and 999, starting at size; each reported value is posted as cmdTextSizeChanged, with the
        // flag set whenever fromUser is non-null.
        sizeTextWatcher = view?.findViewById<SeekBar>(R.id.sbSize)?.initValuePicker(
            view?.findViewById(R.id.etSize),
            8,
            intResource(R.integer.text_size_max),
            999,
            size,
            hasRightContainer = true,
            a11yValue = fontPicker.slider.textSize.key
        ) { finalValue, fromUser ->
            Event("cmdTextSizeChanged", number = finalValue, flag = fromUser != null)
                .post(0)
        }
    }

    override fun loadPages() {
        if (isCompanyFlow) {
            // The company flow shows personal and workspace tabs, plus a stock tab when
            // hasRestriction reports function_use_dorderio_font; all of them are font-picker pages
            // told apart by their position.
            addPage(
                Screen.FONT_PICKER,
                getString(R.string.my_assets),
                tabDescription = elementPicker.button.brandKit.key
            )
            addPage(
                Screen.FONT_PICKER,
                getString(R.string.workspace_assets),
                tabDescription = elementPicker.button.companyAssets.key
            )

            if (hasRestriction("function_use_dorderio_font"))
                addPage(
                    Screen.FONT_PICKER,
                    stringResource(R.string.stock),
                    tabDescription = elementPicker.button.companyAssets.key
                )
        } else {
            addPage(
                Screen.FONT_PICKER,
                getString(R.string.my_assets),
                tabDescription = elementPicker.button.brandKit.key
            )

            tabLayout?.visibility = View.GONE // No other tabs = no tabs
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        fontPicker.textField.textSize.set(view?.findViewById<TextInputEditText>(R.id.etSize))

        tabLayout?.elevation = 0f

        setElevated(false)

        updateTextSizeVisibility()
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdTextSizeScaleChanged" -> {
                (event.data as? Float)?.let { scale ->
                    updateTextSize(scale.roundToInt())
                }
            }
            "cmdFontSelected" -> {
                (event.data as? FontVariant)?.let { fontVariant ->
                    putFontFamily(fontVariant.fontFamily.family)
                    // The style and upload flag go into this fragment's arguments, which
                    // setPageFragment copies into pages created afterwards.
                    arguments?.putString("argStyle", fontVariant.style)
                    arguments?.putBoolean("argFamilyIsUploaded", fontVariant.fontFamily.isCustom)
                }
            }
            "cmdSilentUpdate" -> {
                // Throws if data is not a Bundle; merging comes first so the visibility check sees
                // the new element type and restrictions.
                argumentsOf.putAll(event.data as Bundle)
                updateTextSizeVisibility()
            }
        }
    }

    override fun onPause() {
        Fonts.releaseFontRequestThread(requireActivity())

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        activity?.hideKeyboard()
    }

    override fun setPageFragment(index: Int, page: ScreenProvider, pageFragment: ScreenFragment) {
        super.setPageFragment(index, page, pageFragment)

        pageFragment.argumentsOf.putAll(argumentsOf)

        // Only the first two pages get a brand kit context: a FONT_PICKER page whose index exceeds
        // what getPageIndex returns for that screen gets company assets, and any other page gets
        // user assets.
        if (index < 2)
            pageFragment.argumentsOf.putInt(
                "argBrandKitContext",
                (if (page == Screen.FONT_PICKER && index > getPageIndex(page))
                    BrandKitContext.EDITOR_COMPANY_ASSETS
                else
                    BrandKitContext.EDITOR_USER_ASSETS).ordinal
            )
    }
}
