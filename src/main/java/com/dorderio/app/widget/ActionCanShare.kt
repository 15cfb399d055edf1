/*
 * Passes through the project's canShare value and ignores the JSON and Boolean.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val ActionCanShare = { obj: Project, _: JSONObject, _: Boolean -> obj.canShare }
