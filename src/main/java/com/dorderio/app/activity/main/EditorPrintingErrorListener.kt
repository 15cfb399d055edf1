/*
 * On a printing error from the editor, logs the response and calls orderPrint, whose boolean says
 * whether a retry is offered. It shows an error snackbar whose second line and action label depend
 * on that answer.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import kotlin.jvm.internal.Lambda
import app.core.logInfo
import org.json.JSONArray
import org.json.JSONObject
import app.display.getContextColor
import app.display.localizedString

internal class EditorPrintingErrorListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(response: JSONObject?, parts: JSONArray?, callback: String?) {
        logInfo("editor.printing.error: $response")

        with (activity) {
            val willRetry = orderPrint()
            showSnackbar(
                    StringBuilder().apply {
                        append(localizedString(R.string.terrible_failure))
                        append('\n')
                        append(localizedString(if (willRetry) R.string.tap_to_try_again else R.string.please_try_again_soon))
                    }.toString(),
                    color = getContextColor(this, R.color.error),
                    actionText = if (willRetry) localizedString(R.string.retry) else null,
                    action = PrintingErrorRetryAction(this)
            )
        }
    }
}
