package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.hasProfessionalPrintAddon
import com.dorderio.app.utilities.isPrintEnabled
import org.json.JSONObject

/** Requires a page or the project format to use a unit other than pixels. */
val Action15 = { obj: Project, json: JSONObject, _: Boolean -> isPrintEnabled() && json.getBooleanOrTrue("function_print_file") && obj.isNotRawPdf && (obj.isPrintable != true || !hasProfessionalPrintAddon(json)) && (obj.pages.any { it.unit != "px" } || obj.findProjectFormat?.unit.let { it != null && it != "px" }) }
