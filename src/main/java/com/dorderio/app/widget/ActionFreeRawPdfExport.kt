package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPdfFreeFlavor
import org.json.JSONObject

/**
 * Same condition as ActionFreeRawPdf: only raw PDFs under isPdfFreeFlavor().
 */
val ActionFreeRawPdfExport = { obj: Project, json: JSONObject, _: Boolean -> obj.isRawPdf && isPdfFreeFlavor() }
