/*
 * Receives the collected layer list off the UI thread and posts it to the UI thread, where
 * DesignEditorActivityLayersUi hands it to the callback.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class DesignEditorActivityLayersReady(
    private val async: AnkoAsyncContext<DesignEditorActivity>,
    private val callback: (List<EditorElement>) -> Unit
) : (List<EditorElement>) -> Unit {
    override fun invoke(layers: List<EditorElement>) {
        async.uiThread(DesignEditorActivityLayersUi(callback, layers))
    }
}
