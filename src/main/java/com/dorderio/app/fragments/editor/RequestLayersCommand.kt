/*
 * Ignores its boolean argument and posts a cmdRequestLayers event, passing 0 to post, each time it
 * runs.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Event
import kotlin.jvm.internal.Lambda

internal object RequestLayersCommand : Lambda<Unit>(1), (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        Event("cmdRequestLayers").post(0)
    }
}
