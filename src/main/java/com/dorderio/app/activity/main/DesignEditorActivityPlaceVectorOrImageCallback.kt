/*
 * Given the canvas size, computes the new element's size and position and adds them, with the
 * vector flag and source URLs, to the parameters. It then asks the editor web view to create a
 * design of the given type. Creation errors go to the error handler, and the id the editor returns
 * goes to the license callback, which handles licensing, the layers panel and vector selection.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import app.util.createDesignWithCallbacks
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.model.Size
import kotlin.jvm.internal.Lambda
import org.json.JSONObject
import com.dorderio.invitations.R

internal class DesignEditorActivityPlaceVectorOrImageCallback(
    private val activity: DesignEditorActivity,
    private val size: Size,
    private val joParams: JSONObject,
    private val isVector: Boolean,
    private val thumbSrc: String?,
    private val originalSrc: String?,
    private val type: String,
    private val licenseable: MarketplaceItem?
) : Lambda<Unit>(1), Function1<Size, Unit> {
    override fun invoke(canvasSize: Size) {
        val (sizeJson, positionJson) = activity.calculateSizes(size, canvasSize)

        // Mutates the captured joParams object in place, so the string serialized below carries
        // these keys.
        joParams
            .put("is_vector", isVector)
            .put("thumb_src", thumbSrc)
            .put("size", sizeJson)
            .put("position", positionJson)
            .apply {
                // src is only added when an original source exists.
                originalSrc?.let { put("src", it) }
            }

        // If the web view is not found, nothing is created and neither callback ever runs.
        activity.findViewById<WebView>(R.id.webView)?.run {
            createDesignWithCallbacks(
                type,
                joParams.toString(),
                DesignEditorActivityPlaceVectorOrImageErrorHandler(activity),
                DesignEditorActivityPlaceVectorOrImageLicenseCallback(
                    licenseable,
                    activity,
                    type,
                    isVector
                )
            )
        }
    }
}
