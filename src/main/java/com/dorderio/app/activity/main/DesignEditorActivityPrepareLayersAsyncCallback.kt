/*
 * Receives layers collected on a background thread and passes them, wrapped in a result callback,
 * to Anko's uiThread so the caller's callback runs on the UI thread.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class DesignEditorActivityPrepareLayersAsyncCallback(
    private val asyncContext: AnkoAsyncContext<DesignEditorActivity>,
    private val callback: (List<EditorElement>) -> Unit
) : Lambda<Unit>(1), Function1<List<EditorElement>, Unit> {
    override fun invoke(layers: List<EditorElement>) {
        asyncContext.uiThread(
            DesignEditorActivityPrepareLayersResultCallback(
                callback,
                layers
            )
        )
    }
}
