package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

/**
 * Opposite of Action3 on the project's isPdf, so exactly one passes.
 */
val Action5 = { obj: Project, json: JSONObject, _: Boolean -> obj.isPdf }
