package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

/** When the flag is set, also requires the order print action to be available. */
val ActionDownloadable = { obj: Project, json: JSONObject, isFromStock: Boolean -> obj.isNotRawPdf && json.getBooleanOrTrue("function_download_file") && (!isFromStock || Action.ORDER_PRINT.projectFilter.invoke(obj, json, isFromStock)) }
