/*
 * Runs action on a stored result as a no-argument callback. If action throws, it logs the JS
 * string and the result, then calls onError. Any exception from onError is logged through
 * AppLogger and not propagated.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.toLogString
import app.core.AppLogger

class EvaluateAndDoCallback(private val action: (String) -> Unit,
                            private val result: String,
                            private val jsString: String,
                            private val onError: (Throwable) -> Unit) : () -> Unit {
    override fun invoke() {
        try {
            action(result)
        } catch (e: Throwable) {
            AppLogger.logError(Exception("Error evaluating $jsString result ${result.toLogString()}", e))
            try {
                onError(e)
            } catch (e: Throwable) {
                AppLogger.log(6, e)
            }
        }
    }
}
