package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

/**
 * Opposite of Action5 on the project's isPdf, so exactly one passes.
 */
val Action3 = { obj: Project, json: JSONObject, _: Boolean -> !obj.isPdf }
