/*
 * Builds a text element from a brand kit text asset and asks the web view to create it on the
 * canvas. It picks the content, fits a 100×15 box into the canvas, centers it, and packs font,
 * size, position and decoration into JSON. Spacing and color are not sent with the create call.
 * AddLibraryTextSuccessHandler applies them once the new element's id is known, and
 * AddLibraryTextErrorHandler shows any failure.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import app.model.TextAsset
import app.util.createDesignWithCallbacks
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.getFontWeight
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R
import app.core.AppLogger
import org.json.JSONObject
import app.display.ResourceHelper

internal class AddLibraryTextToCanvasTask(
    private val brandKitText: TextAsset,
    private val activity: DesignEditorActivity
) : (Size) -> Unit {
    override fun invoke(canvasSize: Size) {
        // Uses the default content first, then the asset name, then the localized untitled string,
        // skipping null or blank values.
        val text = brandKitText.defaultContent
            ?.takeIf(String::isNotBlank)
            ?: brandKitText.name
                ?.takeIf(String::isNotBlank)
            ?: ResourceHelper.getString(R.string.untitled)

        val size = fitSize(Size(100f, 15f), canvasSize, 0.65f)
        AppLogger.logDebug("aspectFitSize: $size")
        val settings = brandKitText.settings
        val font = settings.font
        val joSize = JSONObject().put("width", size.width).put("height", size.height)
        // Centers the box, so on a 1000-wide canvas a 650-wide box gets x = (1000 - 650) / 2 =
        // 175.
        val joPosition = JSONObject().put("x", (canvasSize.width - size.width) / 2f)
            .put("y", (canvasSize.height - size.height) / 2f)
        val joFont = JSONObject().put("size", settings.fontSize).put("family", font.fontFamily.family)
            .put("style", if (font.isItalic) "italic" else null).put("weight", getFontWeight(font.style))

        // The spacing object and color go to the success handler instead of joParams, so they are
        // set only after creation succeeds.
        val (joSpacing, joParams, color) = Triple(
            JSONObject().put("word", settings.letterSpacing).put("line", settings.paragraphSpacing)
                .put("letter", settings.lineSpacing),
            JSONObject().put("content", text).put("font", joFont).put("size", joSize).put("position", joPosition)
                .put("decoration", if (settings.underline) "underline" else null),
            brandKitText.colorHex
        )

        val webView = activity.findCachedViewById(R.id.webView) as WebView?
        if (webView != null) {
            webView.createDesignWithCallbacks(
                BrandKitAssetType.TEXT.toLowerCaseName(),
                joParams.toString(),
                AddLibraryTextErrorHandler(activity),
                AddLibraryTextSuccessHandler(joSpacing, color, activity)
            )
        }
    }
}
