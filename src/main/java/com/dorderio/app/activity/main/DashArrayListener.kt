/*
 * Spinner handler that applies a stroke dash pattern to each given element: it sends a design
 * parameter to the editor WebView and then reloads that element's layer.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.webkit.WebView
import android.widget.AdapterView
import com.dorderio.app.model.EditorElement
import com.dorderio.invitations.R
import app.util.setDesignParam

class DashArrayListener(
    private val dashArrays: List<String>,
    private val elements: List<EditorElement>,
    private val activity: DesignEditorActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
        // Position 0 changes nothing, 1 clears the dash by sending null, and higher positions send
        // dashArrays[position] in quotes, so the list must line up with the spinner items,
        // including the first two.
        if (position > 0) {
            val dashArray = if (position == 1) "null" else "\'${dashArrays[position]}\'"
            elements.forEach {
                // If the WebView is missing, no parameter is sent, but reloadLayer still runs.
                activity.findViewById<WebView?>(R.id.webView)?.setDesignParam(it.id, "{'stroke': {'dasharray': $dashArray } }")
                activity.reloadLayer(it.id)
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
