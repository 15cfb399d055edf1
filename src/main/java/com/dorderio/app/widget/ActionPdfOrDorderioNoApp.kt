package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPdfOrDorderioNoApp
import org.json.JSONObject

/**
 * Ignores the project and JSON; depends only on isPdfOrDorderioNoApp().
 */
val ActionPdfOrDorderioNoApp = { obj: Project, json: JSONObject, _: Boolean -> isPdfOrDorderioNoApp() }
