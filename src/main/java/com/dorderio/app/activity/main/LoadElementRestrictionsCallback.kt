/*
 * Stores restrictions for the background element only: the restrictions string, or "{}" when
 * absent, is parsed and put into the editor's element dictionary under that element id.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementType
import com.dorderio.core.util.toLowerCaseName
import app.core.logException
import org.json.JSONObject

internal class LoadElementRestrictionsCallback(
    private val activity: DesignEditorActivity
) : (JSONObject) -> Unit {
    override fun invoke(joRestrictions: JSONObject) {
        joRestrictions.optString("element_id").let { elementId ->
            if (elementId == ElementType.background.toLowerCaseName())
                try {
                    // A malformed restrictions string throws here; it is logged and the dictionary
                    // is left unchanged.
                    activity.elementDict.put(elementId, JSONObject(joRestrictions.optString("restrictions", "{}")))
                } catch (t: Throwable) {
                    logException(6, t)
                }
        }
    }
}
