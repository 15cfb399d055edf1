/*
 * Depends only on whether EditorPickers reports the page.history editor feature enabled, so the
 * project is ignored.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.editor.EditorPickers
import org.json.JSONObject

val ActionPageHistoryEnabled = { obj: Project, json: JSONObject, _: Boolean -> EditorPickers.isEditorFeatureEnabled("page.history") }
