/*
 * Handles the server's reply to a PDF send. A status below 300 hides the progress, shows a toast
 * and runs the success action. Any other status shows a request error and falls back to e-mailing
 * the body together with the JSON fields.
 */
package com.dorderio.app.utilities

import app.core.AppLogger
import app.display.ResourceHelper
import app.util.BillingUtils
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R
import org.json.JSONObject
import app.network.NetworkResult

internal class SendPdfResult(
    private val activity: ToolbarActivity,
    private val onSuccess: () -> Unit,
    private val body: String,
    private val joData: JSONObject,
    private val subject: String
) : (NetworkResult<Any>) -> Unit {
    override fun invoke(result: NetworkResult<Any>) {
        AppLogger.logVerbose("newadmin/bugtracker: ${result.status}")

        // Here dismissProgress2's return value is ignored, so onSuccess runs either way.
        if (result.status < 300) {
            activity.dismissProgress2()
            iToastRes(activity, R.string.finished)

            onSuccess()
        } else if (activity.dismissProgress2()) {
            activity.showRequestError()

            var message = StringBuilder(body)
            message.append("\n\n\n\n")

            // After four line breaks, each key not in excludedKeys is added as "key: value" on its
            // own line.
            joData.keys().iterator().forEach {
                if (it !in excludedKeys) {
                    message.append("$it: ${joData.get(it)}")
                    message.append('\n')
                }
            }

            val body = message.toString()

            val to = ResourceHelper.getString(R.string.pdf_at_dorderio_com)
            BillingUtils.sendEmail(activity, to, subject, body)
        }
    }
}
