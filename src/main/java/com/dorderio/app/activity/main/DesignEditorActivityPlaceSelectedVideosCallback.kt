/*
 * Three-argument JSON response callback that ignores the response, parameters and request data,
 * and places the captured video on the canvas using the stored picking flow, canvas size and
 * just-licensed flag.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class DesignEditorActivityPlaceSelectedVideosCallback(
    private val activity: DesignEditorActivity,
    private val video: Media,
    private val flow: MediaPickingFlow,
    private val canvasSize: Size,
    private val justLicensed: Boolean
) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(response: JSONObject?, params: JSONArray?, requestData: String?) {
        activity.placeVideo(
            video,
            flow,
            canvasSize,
            justLicensed
        )
    }
}
