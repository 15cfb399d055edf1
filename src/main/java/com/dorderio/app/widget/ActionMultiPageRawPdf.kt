/*
 * True only for raw PDF projects whose pageCount is at least two.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val ActionMultiPageRawPdf = { obj: Project, json: JSONObject, _: Boolean -> obj.isRawPdf && obj.pageCount > 1 }
