package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isCompanyFlow
import org.json.JSONObject

/**
 * Exact negation of ActionNotArchivable by De Morgan; exactly one passes.
 */
val ActionArchivable = { obj: Project, json: JSONObject, _: Boolean -> !obj.isNotRawPdf || (!isCompanyFlow() && obj.isCreatedByCurrentUser) }
