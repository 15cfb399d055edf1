/*
 * Background step that loads a font file into a Typeface and hands the result to
 * FontActivityHandler on the UI thread. A file that fails to load is logged as a warning and
 * passed on as null, and the handler then shows a toast.
 */
package com.dorderio.app.utilities

import android.graphics.Typeface
import android.os.Bundle
import java.io.File
import app.core.AppLogger
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.AnkoAsyncContext
import com.dorderio.core.activity.ToolbarActivity

class LoadTypefaceTask(private val file: File, private val extension: String, private val extras: Bundle) :
    (AnkoAsyncContext<ToolbarActivity>) -> Unit {

    override operator fun invoke(uiContext: AnkoAsyncContext<ToolbarActivity>) {
        val tf = try {
            Typeface.createFromFile(file)
        } catch (t: Throwable) {
            AppLogger.logWarning(t)
            null
        }

        uiContext.uiThread(FontActivityHandler(tf, extension, file, extras))
    }
}
