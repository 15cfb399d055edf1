package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPdfFreeFlavor
import org.json.JSONObject

/**
 * Exact negation of ActionFreeRawPdf, so exactly one of the two passes.
 */
val ActionNotFreeRawPdf = { obj: Project, json: JSONObject, _: Boolean -> !obj.isRawPdf || !isPdfFreeFlavor() }
