/*
 * Delivers a FirestarterK result to its completion callback, either at once or via runAfterDelay.
 * When the callback fails on the body's type or content, it runs again with a null body.
 */
package com.dorderio.app.network

import app.callbacks2.Analytics
import com.dorderio.core.base.runAfterDelay
import com.google.gson.JsonSyntaxException
import app.core.logError
import app.core.logThrowable
import app.network.NetworkResult
import okhttp3.Response
import org.json.JSONException

internal object ResultHandler {

    /**
     * A ClassCastException, NullPointerException or JSON parsing error from the callback is logged
     * with the formatted body, and the callback runs once more with a null body. Any other
     * exception, or one from that retry, is logged and rethrown.
     */
    private fun <T> deliverResult(k: FirestarterK<*>, completion: (result: NetworkResult<T>) -> Unit, body: T?, response: Response) {
        try {
            completion(NetworkResult(body, response.code))
        } catch (e: Exception) {
            val bodyFormatted = try {
                body.formatAsPreHtml()
            } catch (e: Throwable) {
                logThrowable(6, e)

                "Invalid result"
            }

            val msg = "${k.endpoint} ${k.method}: $bodyFormatted"
            logError(Exception(msg, e))

            if (e !is ClassCastException && e !is NullPointerException && e !is JsonSyntaxException && e !is JSONException && e !is JSONRuntimeException)
                throw e

            try {
                completion(NetworkResult<T>(null, response.code))
            } catch (e: Exception) {
                logError(Exception(msg, e))
                throw e
            }
        }
    }

    internal fun <T> finishWithResult(k: FirestarterK<*>, completion: (result: NetworkResult<T>) -> Unit, body: T?, response: Response) {
        Analytics.logDebug(
            "${response.code} ${k.method}: ${k.baseUrl}${k.endpoint}" +
            if (response.isSuccessful)
                ""
            else
                " <${body.formatAsPreHtml()}>",
            "#4CAF50"
        )

        // immediateCallback delivers on the current thread; otherwise runAfterDelay defers
        // delivery. The log line above shows the body only for failed responses.
        if (k.immediateCallback)
            deliverResult(k, completion, body, response)
        else
            runAfterDelay { deliverResult(k, completion, body, response) }
    }

}
