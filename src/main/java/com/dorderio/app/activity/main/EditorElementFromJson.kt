/*
 * Builds an EditorElement from the JSON of a selected element, using the activity's element
 * dictionary and the current page. getOrNull turns an out-of-range page, or a missing project or
 * pages list, into a null page instead of throwing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import org.json.JSONObject

internal class EditorElementFromJson(private val activity: DesignEditorActivity, private val track: Boolean)
    : Function1<JSONObject, EditorElement?> {
    override fun invoke(selectedElementJson: JSONObject): EditorElement? = EditorElement(
            selectedElementJson,
            activity.elementDict,
            activity.project?.pages?.getOrNull(activity.currentPage - 1),
            activity,
            track
    )
}
