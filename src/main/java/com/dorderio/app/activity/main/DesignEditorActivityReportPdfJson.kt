package com.dorderio.app.activity.main

import org.json.JSONObject

internal class DesignEditorActivityReportPdfJson(
    private val activity: DesignEditorActivity,
    private val pageId: Long
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        // projectId may be null here, and org.json's put removes the key when it is given null.
        json.put("project_id", activity.projectId)
        json.put("page_id", pageId)
        json.put("reason", "copyright")
    }
}
