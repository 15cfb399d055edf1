/*
 * Shared no-argument action that posts a flagged layer-list request event with zero delay, so it
 * can be handed to delayed runners.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event

internal class DesignEditorActivityRequestLayersAction : () -> Unit {
    companion object {
        val requestLayersAction = DesignEditorActivityRequestLayersAction()
    }

    override fun invoke() {
        Event("cmdRequestLayers", flag = true).post(0L)
    }
}
