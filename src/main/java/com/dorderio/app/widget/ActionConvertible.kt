/*
 * True for non-raw-PDF projects when isPdfFlavor() holds, or when the project is a PDF and
 * isPdfOrDorderioEdition() holds.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPdfOrDorderioEdition
import org.json.JSONObject

val ActionConvertible = { obj: Project, json: JSONObject, _: Boolean -> (isPdfFlavor() || obj.isPdf && isPdfOrDorderioEdition()) && obj.isNotRawPdf }
