package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPdfOrDorderioNoApp
import org.json.JSONObject

/**
 * Needs both isPdfOrDorderioNoApp() and a raw PDF project.
 */
val ActionImportableRawPdf = { obj: Project, json: JSONObject, _: Boolean -> isPdfOrDorderioNoApp() && obj.isRawPdf }
