/*
 * Forwards a license failure, with its reason and any JSON body, to the editor's license error
 * display.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showLicenseError
import org.json.JSONObject

internal object ObtainLicenseErrorCallback : (DesignEditorActivity, String, Exception, JSONObject?) -> Unit {
    override fun invoke(activity: DesignEditorActivity, reason: String, e: Exception, json: JSONObject?) {
        activity.showLicenseError(e, reason, json)
    }
}
