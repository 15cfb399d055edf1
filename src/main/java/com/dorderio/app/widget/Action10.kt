package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPdfFreeFlavor
import org.json.JSONObject

/**
 * Exact negation of Action11, so exactly one of the two passes.
 */
val Action10 = { obj: Project, json: JSONObject, _: Boolean -> !obj.isRawPdf || !isPdfFreeFlavor() }
