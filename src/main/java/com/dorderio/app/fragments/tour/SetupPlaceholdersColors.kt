/*
 * Runs the setup step where six brand-kit colour placeholders are set, each shown on its own
 * button. Tapping a button opens ColorPickerActivity seeded with the current colour, and the
 * picked colour comes back in onActivityResult under request code 9103. That handler makes sure
 * both the brand-kit contents and colour items are loaded, fetching whichever is missing. It then
 * either patches the colour asset already linked to the placeholder or creates a new one, and
 * hands the result to updateOrAdd. bindAsset draws each button from its colour, with fixed
 * defaults for the black and white keys.
 */
package com.dorderio.app.fragments.tour

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.model.BrandKitColor
import app.model.BrandKitItem
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.brandKitContents
import com.dorderio.app.model.brandKitItems
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.colorToBgr
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.tintDrawableOrDefault
import com.dorderio.core.util.setVisibilityOverridable
import com.dorderio.invitations.R
import app.core.FragmentUtils
import app.display.ResourceHelper
import com.dorderio.app.utilities.ViewUtils

/**
 * Each pair ties a placeholder key to the id of the button that shows and edits it.
 */
class SetupPlaceholdersColors : PlaceholderAssetSetup<BrandKitItem>(
    // Both branches currently yield no type restriction
    when (microApp) {
        MicroApp.LOGO -> null
        else -> null
    },

    "colour_primary" to R.id.bPrimary,
    "colour_secondary" to R.id.bSecondary,
    "colour_tertiary" to R.id.bTertiary,
    "colour_quaternary" to R.id.bQuaternary,
    "colour_black" to R.id.bBlack,
    "colour_white" to R.id.bWhite
) {
    // Every item here is cast to BrandKitColor, and its hex string serves as the asset name.
    override fun getAssetName(item: BrandKitItem): String =
        (item as BrandKitColor).colorHex

    override fun getScreen() = DialogScreen.SETUP_PLACEHOLDERS_COLORS

    // The picker starts from the item's colour, or from black or white for those two keys when
    // unset, or from no colour for the others; its result returns under request code 9103.
    override fun onAssetChanged(buttonAsset: ViewGroup, key: String, item: BrandKitItem?) {
        val color = (item as BrandKitColor?)

        startActivityForResult(activity?.let {
            ViewUtils.intentFor(
                it, ColorPickerActivity::class.java,
                "argDisableNoColorOption" to true,
                "argBrandKitContext" to brandKitContext.ordinal,
                "item" to (color?.colorRgb
                    ?: when (key) {
                        "colour_black" -> Color.BLACK
                        "colour_white" -> Color.WHITE
                        else -> null
                    })
            )
        }, 9103)
    }

    // Child 1 shows the hex text and child 2 the tinted swatch. With no item, "colour_white" still
    // shows "#FFFFFF" and a white tint, while "colour_primary" shows no text and the stroked empty
    // circle.
    override fun ViewGroup.bindAsset(key: String, item: BrandKitItem?) {
        val color = (item as BrandKitColor?)

        (getChildAt(1) as? TextView)?.text = color?.colorHex
            ?: when (key) {
                "colour_black" -> "#000000"
                "colour_white" -> "#FFFFFF"
                else -> null
            }

        (getChildAt(2) as? ImageView)?.apply {
            val colorRgb = color?.colorRgb
                ?: when (key) {
                    "colour_black" -> Color.BLACK
                    "colour_white" -> Color.WHITE
                    else -> null
                }

            if (colorRgb != null) {
                drawable?.tintDrawableOrDefault(colorRgb, context)
            } else {
                setImageResource(R.drawable.solid_circle_stroked)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        when (requestCode) {
            9103 -> {
                FragmentUtils.onResultReturned(this)

                if (resultCode == Activity.RESULT_OK) {
                    // The key is captured once so every callback below works on the same
                    // placeholder.
                    val key = editedKey
                    // A missing result reads as 0, which the branches below treat as no colour
                    // chosen.
                    val color = intent?.getIntExtra("item", 0) ?: 0
                    var error = false
                    // These flags start true for data already cached, and each fetch below sets
                    // its flag on completion, whether or not it succeeded.
                    var contentLoaded = brandKitContext.brandKitContents != null
                    var colorsLoaded = brandKitContext.brandKitItems != null

                    // Called directly when both are already loaded, otherwise from each fetch
                    // callback. Only a call made once both flags are true does any work, so the
                    // update waits for the slower fetch. A failure in either fetch leads to the
                    // connection error instead.
                    fun checkCompletion() {
                        if (contentLoaded && colorsLoaded) {
                            if (error) {
                                progressView?.setVisibilityOverridable(View.GONE)
                                showConnectionError()
                            } else {
                                val content = brandKitContext.findContent(key)
                                val endpoint = BrandKitAssetType.COLOR.buildEndpoint(brandKitContext.isCompany)
                                val asset = if (content != null)
                                    // The placeholder's content entry names a library resource id,
                                    // and the linked colour is the item whose assetId equals it.
                                    brandKitContext.brandKitItems!!.firstOrNull {
                                        (it as BrandKitColor).assetId == content.libraryResourceId
                                    } as BrandKitColor?
                                else
                                    null
                                val editedEndpoint = endpoint + "/" + asset?.assetId

                                // With a linked asset the colour is patched in place, without one
                                // a new colour asset is created, and with no colour only the
                                // progress bar is hidden.
                                if (asset != null && color != 0) {
                                    // The clone carries the new colour to the server, so the
                                    // cached asset changes only after the request succeeds, when
                                    // its colour code is copied back below.
                                    val clone = asset.clone().apply { setColor(colorToBgr(color)) }

                                    progressView?.setVisibilityOverridable(View.VISIBLE)

                                    FirestarterK(
                                        context = activity,
                                        editedEndpoint,
                                        jsonToRequestBody(clone.toJson()),
                                        brandKitContext.endpoint,
                                        method = MethodType.PATCH
                                    ) { result ->
                                        progressView?.setVisibilityOverridable(View.GONE)

                                        // A non-null result counts as success.
                                        if (result.result != null) {
                                            asset.setColor(clone.colorCode)
                                            updateOrAdd(asset, key)
                                        } else {
                                            showConnectionError()
                                        }
                                    }
                                } else if (color != 0) {
                                    addNewAndUpdateOrAdd(BrandKitColor(BrandKitAssetType.COLOR.toString()).apply {
                                        setColor(colorToBgr(color))
                                    }, key)
                                } else {
                                    progressView?.setVisibilityOverridable(View.GONE)
                                }
                            }
                        }
                    }

                    // Progress is shown only while something has to be fetched, and both fetches
                    // may then run at the same time.
                    if (contentLoaded && colorsLoaded)
                        checkCompletion()
                    else
                        progressView?.setVisibilityOverridable(View.VISIBLE)

                    if (!contentLoaded)
                        brandKitContext.fetchAssets(BrandKitAssetType.CONTENT, activity) { success ->
                            if (!success)
                                error = true

                            contentLoaded = true
                            checkCompletion()
                        }

                    if (!colorsLoaded)
                        brandKitContext.fetchAssets(BrandKitAssetType.COLOR, activity) { success ->
                            if (!success)
                                error = true

                            colorsLoaded = true
                            checkCompletion()
                        }
                }
            }
        }
    }
}
