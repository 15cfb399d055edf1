// Replacement for the Anko library's async helpers (org.jetbrains.anko), not the library itself:
// the members that this app calls, written from its callers.
@file:JvmName("AsyncKt")

package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** What a [doAsync] block runs in: a weak reference to the receiver that started it. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()

private val mainHandler = Handler(Looper.getMainLooper())

/**
 * Runs [task] on a background thread. A throwable goes to [exceptionHandler] when one is given;
 * without one it is thrown into the returned future.
 */
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            if (exceptionHandler == null) throw t
            exceptionHandler(t)
        }
    }
}

/**
 * Runs [f] on the main thread with the receiver, if it is still alive (not collected, and not a
 * finishing activity). Returns false when it is not, and nothing runs.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (receiver is Activity && receiver.isFinishing) return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(receiver)
    else mainHandler.post { f(receiver) }
    return true
}

/** Runs [f] on the main thread: at once when called there, else posted to it. */
fun android.content.Context.runOnUiThread(f: android.content.Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f()
    else mainHandler.post { f() }
}
