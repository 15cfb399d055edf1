/*
 * Takes the fetched design JSON and moves its parsing off the calling thread by running
 * DesignEditorActivityPrepareLayersAsync through doAsyncLogged on the owner activity, forwarding
 * the page and callback unchanged.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.core.util.doAsyncLogged
import app.model.Page

internal class DesignEditorActivityPrepareLayersJson(
    private val owner: DesignEditorActivity,
    private val id: String,
    private val page: Page,
    private val callback: (List<EditorElement>) -> Unit
) : (String) -> Unit {
    override fun invoke(json: String) {
        owner.doAsyncLogged(DesignEditorActivityPrepareLayersAsync(id, json, owner, page, callback))
    }
}
