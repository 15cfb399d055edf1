/*
 * Background task body that collects layers from the given elements using the activity's element
 * dictionary and the selection flag. It passes null and 0 as the starting arguments and forwards
 * the result into the UI-thread callback chain.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AnkoAsyncContext

internal class DesignEditorActivityPrepareLayersAsyncTask(
    private val elements: List<EditorElement>,
    private val inSelection: Boolean,
    private val activity: DesignEditorActivity,
    private val callback: (List<EditorElement>) -> Unit
) : Lambda<Unit>(1), Function1<AnkoAsyncContext<DesignEditorActivity>, Unit> {
    override fun invoke(asyncContext: AnkoAsyncContext<DesignEditorActivity>) {
        DesignEditorActivity.collectLayers(
            asyncContext, elements,
            inSelection,
            activity.elementDict, null, 0,
            DesignEditorActivityPrepareLayersAsyncCallback(asyncContext, callback))
    }
}
