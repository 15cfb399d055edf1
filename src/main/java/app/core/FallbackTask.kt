/*
 * Runs a task body as a fallback Runnable, where only the first runner sharing the executed flag
 * runs it.
 */
package app.core

import org.jetbrains.anko.AnkoAsyncContext
import kotlin.jvm.internal.Ref

internal class FallbackTask<T>(
    val executed: Ref.BooleanRef,
    val attempt: Int,
    val logLevel: Int,
    val task: AnkoAsyncContext<T>.() -> Unit,
    val context: AnkoAsyncContext<T>
) : Runnable {
    override fun run() {
        // Checks and sets the flag under its lock, so any other runner sharing it sees true and
        // skips.
        val first = synchronized(executed) {
            if (executed.element) false else { executed.element = true; true }
        }
        if (first) {
            logInfo("doAsync failed to execute on attempt $attempt, Thread fallback successful!")

            try {
                task(context)
            } catch (t: Throwable) {
                logThrowable(logLevel, t)
            }
        }
    }
}
