package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

/**
 * Opposite of ActionNotPdf on the project's isPdf, so exactly one passes.
 */
val ActionPdf = { obj: Project, json: JSONObject, _: Boolean -> obj.isPdf }
