/*
 * Final step of layer preparation: runs on the UI thread with the activity, ignores it, and hands
 * the collected layers to the callback.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Lambda

internal class DesignEditorActivityPrepareLayersResultCallback(
    private val callback: (List<EditorElement>) -> Unit,
    private val layers: List<EditorElement>
) : Lambda<Unit>(1), Function1<DesignEditorActivity, Unit> {
    override fun invoke(it: DesignEditorActivity) {
        callback(layers)
    }
}
