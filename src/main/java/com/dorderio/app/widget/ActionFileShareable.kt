package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.isPdfFreeFlavor
import org.json.JSONObject

/**
 * Same PDF condition as ActionNotFreeRawPdf, plus the "function_share_file" JSON key.
 */
val ActionFileShareable = { obj: Project, json: JSONObject, _: Boolean -> (!obj.isRawPdf || !isPdfFreeFlavor()) && json.getBooleanOrTrue("function_share_file") }
