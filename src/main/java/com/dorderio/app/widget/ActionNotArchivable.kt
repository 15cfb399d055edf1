package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isCompanyFlow
import org.json.JSONObject

/**
 * Exact negation of ActionArchivable, so these two never agree.
 */
val ActionNotArchivable = { obj: Project, json: JSONObject, _: Boolean -> obj.isNotRawPdf && (isCompanyFlow() || !obj.isCreatedByCurrentUser) }
