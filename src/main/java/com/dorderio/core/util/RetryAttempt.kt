/*
 * A scheduled callback that starts the next try of task with the attempt count raised by one. It
 * does nothing once the async context's target has been collected.
 */
package com.dorderio.core.util

import org.jetbrains.anko.AnkoAsyncContext

class RetryAttempt(
    private val context: AnkoAsyncContext<Any>,
    private val exceptionLogLevel: Int,
    private val attempt: Int,
    private val task: AnkoAsyncContext<Any>.() -> Unit
) : () -> Unit {
    override fun invoke() {
        val asyncContext = context.weakRef.get()

        if (asyncContext != null)
            asyncContext.doAsyncWithRetries(exceptionLogLevel, attempt + 1, task)
    }
}
