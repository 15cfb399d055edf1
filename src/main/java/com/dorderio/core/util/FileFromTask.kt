/*
 * A background job that resolves the file an Intent points to through getFile, then passes the
 * file and its MIME type to asyncCallback on the UI thread. If the callback throws, the failure is
 * recorded with the stack trace captured when the task was built, an error toast is shown, and the
 * callback runs again with nulls.
 */
package com.dorderio.core.util

import android.content.Context
import android.content.Intent
import com.dorderio.invitations.R
import app.core.recordException
import java.io.File
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class FileFromTask(
    private val intent: Intent,
    private val useContentUriOnly: Boolean,
    private val tempContentUriFolder: File,
    private val context: Context,
    private val onDocumentNameFound: (nameWithoutExtension: String) -> Unit,
    private val asyncCallback: (File?, String?) -> Unit,
    private val overwriteExistingFile: Boolean,
    private val fullStackTraceException: Exception
) : (AnkoAsyncContext<Context>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<Context>) {
        val (tempFile, mime) = getFile(
            intent,
            useContentUriOnly,
            tempContentUriFolder,
            context,
            onDocumentNameFound,
            asyncCallback,
            overwriteExistingFile
        )

        it.uiThread {
            try {
                asyncCallback(tempFile, mime)
            } catch (e: Throwable) {
                // Chains the callback's error onto the exception created earlier, so the record
                // shows both where the task started and where it failed.
                fullStackTraceException.initCause(e)
                recordException(fullStackTraceException)
                iToastRes(context, R.string.terrible_failure)
                // The nulls tell the caller that no file was obtained.
                asyncCallback(null, null)
            }
        }
    }
}
