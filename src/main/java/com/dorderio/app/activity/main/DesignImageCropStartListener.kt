/*
 * Shows the activity's crop controls when the editor reports that an image crop has started; the
 * callback arguments are unused.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class DesignImageCropStartListener(private val activity: DesignEditorActivity) :
    Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(callbackParameters: JSONObject?, array: JSONArray?, text: String?) {
        activity.showCropControls()
    }
}
