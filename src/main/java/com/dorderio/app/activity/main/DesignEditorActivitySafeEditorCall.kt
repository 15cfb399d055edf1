/*
 * Editor error handler that ignores the error details and attempts a silent sign-in with stored
 * credentials. The outcome goes to DesignEditorActivitySafeEditorResult, which either reruns the
 * same editor action or shows a failure toast.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.silentSignInAsync
import org.json.JSONArray
import org.json.JSONObject

internal class DesignEditorActivitySafeEditorCall(
    private val activity: DesignEditorActivity,
    private val action: String,
    private val param: String
) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(json: JSONObject?, array: JSONArray?, text: String?) {
        val errorMessage = "EDITOR $action: $param"
        val onNotSignedIn = DesignEditorActivitySafeEditorResult(activity, param, action)
        activity.silentSignInAsync(errorMessage, activity.silentSignInWithStoredCredentials(onNotSignedIn))
    }
}
