package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPdfFreeFlavor
import org.json.JSONObject

/**
 * Same PDF condition as Action10, plus the project's isPdfEditable.
 */
val Action19 = { obj: Project, json: JSONObject, _: Boolean -> (!obj.isRawPdf || !isPdfFreeFlavor()) && obj.isPdfEditable }
