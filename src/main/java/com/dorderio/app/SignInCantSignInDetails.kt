/*
 * Fills a JSON object with the reason a sign-in failed. For example, flow "email", newUser false
 * and reason "x" give "email_sign_in_x". Token and error details are added only when non-null.
 */
package com.dorderio.app

import app.core.stackTraceString
import com.dorderio.app.utilities.errorDetails
import org.json.JSONObject

internal class SignInCantSignInDetails(
    private val flow: String,
    private val newUser: Boolean,
    private val reason: String,
    private val token: String?,
    private val error: Throwable?
) : (JSONObject) -> Unit {

    override fun invoke(jo: JSONObject) {
        jo.put("reason", "${flow}_${if (newUser) "register" else "sign_in"}_$reason")
        token?.let { jo.put("token", it) }
        error?.let { jo.put("error", errorDetails(it.stackTraceString)) }
    }
}
