/*
 * Gates an action on print settings, the professional print add-on and project printability.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.hasProfessionalPrintAddon
import com.dorderio.app.utilities.isPrintEnabled
import org.json.JSONObject

/**
 * isPrintable==true makes a null isPrintable count as not printable.
 */
val Action16 = { obj: Project, json: JSONObject, _: Boolean -> isPrintEnabled() && json.getBooleanOrTrue("function_print_file") && obj.isNotRawPdf && obj.isPrintable==true && hasProfessionalPrintAddon(json) }
