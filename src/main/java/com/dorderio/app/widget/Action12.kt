/*
 * Yields true only when getBooleanOrTrue gives true for function_share_file and hasAnyAppAccess()
 * also does.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.hasAnyAppAccess
import org.json.JSONObject

val Action12 = { obj: Project, json: JSONObject, _: Boolean -> json.getBooleanOrTrue("function_share_file") && hasAnyAppAccess() }
