/*
 * Lets the user assign fonts to four placeholder slots ("font_primary" to "font_quaternary") by
 * building on PlaceholderAssetSetup. Tapping a slot opens FontPickerActivity when library access
 * is available, and otherwise shows the font-sources dialog. The choice comes back as an Event to
 * onEventMainThread. That handler reuses a matching font already in the brand kit, or adds the
 * variant through Fonts.addFontVariantToBrandKit, and then calls updateOrAdd with the slot key.
 * bindAsset redraws a slot from its font and loads the typeface asynchronously.
 */
package com.dorderio.app.fragments.tour

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.FontPickerActivity
import com.dorderio.app.model.BrandKitFont
import app.model.BrandKitItem
import com.dorderio.app.model.Event
import app.model.FileUploadEvent
import app.model.FontUploadedEvent
import app.model.FontVariant
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.hasLibraryAccess
import com.dorderio.app.utilities.parseFontStyle
import com.dorderio.app.utilities.toFontWeightString
import com.dorderio.core.util.getToolbarActivityFromView
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.setVisibilityOverridable
import com.dorderio.core.util.withArgs
import com.dorderio.core.util.withArgument
import com.dorderio.core.view.ProgressBar
import com.dorderio.invitations.R
import org.jetbrains.anko.intentFor

/**
 * Each pair ties a placeholder key to the view id of its slot, in primary-to-quaternary order.
 */
class SetupPlaceholdersFonts : PlaceholderAssetSetup<BrandKitItem>(
    null,
    "font_primary" to R.id.bPrimary,
    "font_secondary" to R.id.bSecondary,
    "font_tertiary" to R.id.bTertiary,
    "font_quaternary" to R.id.bQuaternary
) {
    /**
     * The cast assumes every item handled here is a BrandKitFont, so any other BrandKitItem throws
     * ClassCastException.
     */
    override fun getAssetName(item: BrandKitItem) = (item as BrandKitFont).family

    override fun onAssetChanged(group: ViewGroup, key: String, item: BrandKitItem?) {
        val family = item as BrandKitFont?

        if (hasLibraryAccess()) {
            // The slot's first child must be a TextView, and its trimmed text goes to the picker
            // as "text"; otherwise the method returns without opening anything.
            val text = (group.getChildAt(0) as? TextView)?.getTrimmedText() ?: return
            // "item" carries the slot's current family name, which is null when the slot is empty.
            startActivity(
                activity?.intentFor<FontPickerActivity>(
                    "argShowAll" to true,
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "item" to family?.family,
                    "text" to text
                )
            )
        } else {
            // Without library access the font-sources dialog gets the brand-kit context ordinal
            // and editedKey, and nothing is shown if no toolbar activity is found from the view.
            group.getToolbarActivityFromView()?.let { activity ->
                val fragment = DialogScreen.FONT_SOURCES.create()
                fragment.withArgs("argBrandKitContext" to brandKitContext.ordinal)
                fragment.withArgument(editedKey)
                activity.showDialog(fragment, false)
            }
        }
    }

    override fun ViewGroup.bindAsset(key: String, item: BrandKitItem?) {
        val family = item as BrandKitFont?
        val font = family?.let { brandKitContext.toFontFamilies(listOf(it)).firstOrNull() }
        val tvFont = getChildAt(2) as? TextView

        // Child 1 shows only while the slot has no font, and child 2 holds the font label.
        getChildAt(1).visibility = if (font != null) View.GONE else View.VISIBLE
        tvFont?.text = font?.let { family ->
            family.styles.keys.first().let {
                if (it == "Regular")
                    family.family
                else
                    "${family.family} $it"
            }
        }

        if (font != null) {
            // The typeface is applied in the async callback; clearing the slot resets it to the
            // default normal face so the previous font does not linger.
            activity?.let { a -> Fonts.loadTypeface(a, font) { tvFont?.typeface = it } }
        } else {
            tvFont?.setTypeface(null, Typeface.NORMAL)
        }
    }

    override fun getScreen() = DialogScreen.SETUP_PLACEHOLDERS_FONTS

    fun onEventMainThread(event: Event) {
        // The key is captured when the event arrives and is used for every update this event
        // triggers.
        val key = editedKey

        when (event.command) {
            "cmdFileUploadProgress" -> {
                view?.findViewById<FrameLayout>(R.id.flProgress)?.visibility = View.VISIBLE

                val fileUploadEvent = event.data as? FileUploadEvent

                // If data is not a FileUploadEvent, progress falls back to 0 and indeterminate to
                // false.
                view?.findViewById<ProgressBar>(R.id.progressBarUpload)?.progress = fileUploadEvent?.progress ?: 0
                view?.findViewById<ProgressBar>(R.id.progressBarUpload)?.isIndeterminate = fileUploadEvent?.isIndeterminate == true
            }
            "cmdFileUploaded" -> {
                view?.findViewById<FrameLayout>(R.id.flProgress)?.visibility = View.GONE

                progressView?.setVisibilityOverridable(View.VISIBLE)

                // event.text and event.string must be non-null here, or !! throws.
                val (family, style) = event.text!!.parseFontStyle()

                val activity = activity ?: return
                val url = event.string!!

                // The callback hides the progress view whatever the result, and only a non-null
                // brand-kit font updates a slot.
                Fonts.addFontVariantToBrandKit(activity, brandKitContext, url, family, style, true) { bkf ->
                    progressView?.setVisibilityOverridable(View.GONE)

                    bkf?.let {
                        // The "text" entry in the event Bundle picks the placeholder, falling back
                        // to the key snapshot.
                        updateOrAdd(it, (event.data as Bundle).getString("text", key))
                    }
                }
            }
            "cmdFileUploadFail" -> {
                // A failed upload only hides the overlay and changes no slot.
                view?.findViewById<FrameLayout>(R.id.flProgress)?.visibility = View.GONE
            }
            "cmdFontSelected" -> {
                val data = event.data

                if (data is FontVariant) {
                    val family = data.fontFamily.family
                    // The style is turned into the weight string used as a source variant, so an
                    // existing brand-kit font with the same family and variant is reused instead
                    // of being added again.
                    val style = data.style.toFontWeightString(false)
                    brandKitContext.brandKitFonts?.firstOrNull {
                        it.family == family && it.sources.any { it.variant == style }
                    }?.let { bkf ->
                        // Font already in the brand kit
                        updateOrAdd(bkf, key)
                    } ?: kotlin.run {
                        progressView?.setVisibilityOverridable(View.VISIBLE)

                        val activity = activity ?: return
                        // !! throws if the selected style has no URL in the family's styles map.
                        val url = data.fontFamily.styles[data.style]!!

                        Fonts.addFontVariantToBrandKit(activity, brandKitContext, url, family, style) { bkf ->
                            progressView?.setVisibilityOverridable(View.GONE)

                            bkf?.let { updateOrAdd(it, key) }
                        }
                    }
                } else if (data is FontUploadedEvent) {
                    val family = data.family
                    // The first variant and the first file URL are used, and either throws
                    // NoSuchElementException if empty; this path shows no progress view.
                    val style = data.variants.first()
                    brandKitContext.brandKitFonts?.firstOrNull {
                        it.family == family && it.sources.any { it.variant == style }
                    }?.let { bkf ->
                        // Font already in the brand kit
                        updateOrAdd(bkf, key)
                    } ?: kotlin.run {
                        val activity = activity ?: return
                        val url = data.files.values.first()

                        Fonts.addFontVariantToBrandKit(activity, brandKitContext, url, family, style) { bkf ->
                            bkf?.let { updateOrAdd(it, key) }
                        }
                    }
                }
            }
        }
    }

    override fun onPause() {
        // The font request thread is released before the superclass pauses.
        Fonts.releaseFontRequestThread(requireActivity())

        super.onPause()
    }
}
