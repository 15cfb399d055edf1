/*
 * True when isCompanyFlow() is false and EditorPickers reports page.resize enabled, and the
 * project and JSON are not read.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.editor.EditorPickers
import com.dorderio.app.utilities.isCompanyFlow
import org.json.JSONObject

val ActionPageResizeEnabled = { obj: Project, json: JSONObject, _: Boolean -> !isCompanyFlow() && EditorPickers.isEditorFeatureEnabled("page.resize") }
