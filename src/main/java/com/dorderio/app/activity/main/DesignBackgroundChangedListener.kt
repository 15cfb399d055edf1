/*
 * Responds to a background change in the editor. Unless a FlipAll action is listed, it fetches the
 * background layers and puts the first layer that has a url into the background's slot in both the
 * element and selection lists. If no layer has a url, it makes the editor select the background
 * instead. Separately, it recomputes the background's actions off the main thread and updates the
 * cached items only when the presence of RemoveBackground changed.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.invitations.R
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import org.jetbrains.anko.doAsync
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject
import app.util.callEditorPair

internal class DesignBackgroundChangedListener(private val activity: DesignEditorActivity) :
    Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(callbackParameters: JSONObject?, array: JSONArray?, text: String?) {
        val element = activity.elements.find { it.type == ElementType.background }

        // The FlipAll check skips only the layer swap; the action refresh below still runs.
        if (element != null && activity.items.none { it.type == ElementActionType.FlipAll }) {
            activity.fetchLayers("background") {
                // The index is looked up again inside the callback because the list may have
                // changed in the meantime; -1 means the element is gone, and nothing happens.
                val index = activity.elements.indexOf(element)

                if (index > -1) {
                    val replacement = it.firstOrNull { it.url != null }

                    if (replacement != null) {
                        // A new copy is assigned rather than writing into the current list.
                        activity.elements = activity.elements.toMutableList().also { it[index] = replacement }
                        activity.selectedElements.indexOfFirst { it.type == ElementType.background }.let {
                            if (it > -1)
                                activity.selectedElements = activity.selectedElements.toMutableList().also { list -> list[it] = replacement }
                        }
                        // Re-applies the current cached items so that setCachedItems runs again
                        // after the swap.
                        activity.setCachedItems(activity.getCachedItems())
                        Event("cmdAddLayers", replacement.id, data = listOf(replacement)).post(0L)
                    } else {
                        val panelFragment = activity.panelFragment

                        if (panelFragment != null) {
                            // When no layer has a url, the web view is taken from the panel
                            // fragment if one exists, otherwise from the activity.
                            panelFragment.view?.findViewById<WebView?>(R.id.webView)?.callEditorPair("select", "background")
                            panelFragment.refresh()
                        } else {
                            activity.findViewById<WebView?>(R.id.webView)?.callEditorPair("select", "background")
                        }
                    }
                }
            }
        }

        if (element != null) {
            activity.doAsync {
                // weakRef.get() returns null once the activity is gone, and it is checked again
                // after updateApplicableActions.
                weakRef.get()?.let {
                    element.updateApplicableActions(it)

                    weakRef.get()?.let {
                        val newItems = it.getCachedItems()

                        if (newItems != null) {
                            // Only refresh the actions when the remove background option appeared or disappeared
                            val unchanged = weakRef.get()?.items?.let { items ->
                                items.any { it.type == ElementActionType.RemoveBackground } ==
                                        newItems.any { it.type == ElementActionType.RemoveBackground }
                            } ?: false

                            // Null items count as changed. Example: old items with
                            // RemoveBackground and new items without it give true == false, so
                            // unchanged is false and the UI updates.
                            if (!unchanged)
                                // Anko's uiThread runs this on the main thread only while the
                                // activity is still referenced.
                                uiThread {
                                    it.setCachedItems(newItems)
                                }
                        }
                    }
                }
            }
        }
    }
}
