package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPdfFreeFlavor
import org.json.JSONObject

/**
 * Same PDF condition as ActionNotFreeRawPdf, plus the project's isPdfEditable.
 */
val ActionEditable = { obj: Project, json: JSONObject, _: Boolean -> (!obj.isRawPdf || !isPdfFreeFlavor()) && obj.isPdfEditable }
