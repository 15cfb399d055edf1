/*
 * Returns false for every project, and none of its arguments are read.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val ActionPostNowNoProject = { obj: Project, json: JSONObject, _: Boolean -> false }
