package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPdfFreeFlavor
import org.json.JSONObject

/**
 * Exact negation of ActionNotFreeRawPdf; passes only for raw PDFs under isPdfFreeFlavor().
 */
val ActionFreeRawPdf = { obj: Project, json: JSONObject, _: Boolean -> obj.isRawPdf && isPdfFreeFlavor() }
