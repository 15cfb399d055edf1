/*
 * Builds Handlers for a Looper, creating an asynchronous one when asked. On API 28 and later it
 * calls Handler.createAsync through reflection; earlier releases use the hidden three-argument
 * constructor, falling back to a plain Handler. The suppression allows references to coroutines'
 * internal HandlerContext.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.annotation.VisibleForTesting
import kotlinx.coroutines.android.HandlerContext

/**
 * A cross-SDK framework compatible factory for obtaining an instance of [Handler]
 */
internal object MainHandlerFactory {
    const val initialValue = 0

    /**
     * Runs on first access of the object and wraps an async main-looper handler in a
     * HandlerContext. runCatching swallows any failure, and the created context is not kept.
     */
    init {
        runCatching {
            HandlerContext(createHandler(Looper.getMainLooper(), true))

        }.getOrNull()
    }

    @JvmStatic
    @VisibleForTesting
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (async) {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                // A null receiver is passed because createAsync is a static method.
                Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
            else {
                try {
                    // The third argument true asks for asynchronous messages; only a missing
                    // constructor leads to the fallback.
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType
                    ).newInstance(looper, null, true)
                } catch (e: NoSuchMethodException) {
                    // No asynchronous constructor; fall back to a plain handler
                    Handler(looper)
                }
            }
        }

        // Reached only when async is false.
        return Handler(looper)
    }

    @Volatile
    private var choreographer: Choreographer? = null
}
