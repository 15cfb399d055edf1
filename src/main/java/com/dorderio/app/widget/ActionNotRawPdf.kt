/*
 * Passes through the project's isNotRawPdf value and ignores the other arguments.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val ActionNotRawPdf = { obj: Project, _: JSONObject, _: Boolean -> obj.isNotRawPdf }
