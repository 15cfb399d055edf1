/*
 * Fills a feedback JSON payload for a print error with a reason, a trimmed copy of the project's
 * format, the selected pages and every page's size, as a callback that receives the JSONObject to
 * fill.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.toJsonString

internal class OrderPrintContactForSizeInconsistency(
    private val activity: OrderPrintActivity
) : (org.json.JSONObject) -> Unit {

    override fun invoke(json: org.json.JSONObject) {
        json.put("reason", "print_error")

        json.put(
            "project_format",
            activity.project.findProjectFormat?.let { org.json.JSONObject(it.toJsonString()).apply {
                remove("is_custom")
                remove("num_layouts")
                remove("status")
                remove("formats")
                remove("hidden")
                remove("show_on_menu")
            } }
        )

        // Pages are zero-based indices, so selecting [0, 2] of 5 pages gives "1, 3", while
        // selecting as many pages as the project has gives "all".
        json.put(
            "selected_pages",
            activity.pages.let { pages ->
                if (pages.size == activity.project.pages.size)
                    "all"
                else
                    pages.asSequence().map { i -> i + 1 }.joinToString()
            }
        )

        // Each entry reads like "f1: 5x7in", and the "id: " prefix is left out when formatId is
        // empty.
        json.put(
            "all_page_sizes",
            activity.project.pages.joinToString {
                "${if (it.formatId.isNotEmpty()) "${it.formatId}: " else ""}${it.width}x${it.height}${it.unit}"
            }
        )
    }
}
