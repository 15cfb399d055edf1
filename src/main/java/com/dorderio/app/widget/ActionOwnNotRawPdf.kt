/*
 * True for non-raw-PDF projects whose isCreatedByCurrentUser is also true.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val ActionOwnNotRawPdf = { obj: Project, json: JSONObject, _: Boolean -> obj.isNotRawPdf && obj.isCreatedByCurrentUser }
