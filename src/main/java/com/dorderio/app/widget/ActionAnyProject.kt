/*
 * Accepts every project, whatever the JSON and Boolean arguments hold.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val ActionAnyProject = { _: Project, _: JSONObject, _: Boolean -> true }
