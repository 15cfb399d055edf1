/*
 * Handles a designs search response while looking for an already imported PDF project by name. A
 * response that arrives after the progress indicator is gone is dropped. A null result with any
 * status but 204 shows an error and dismisses progress. Otherwise the JSON array is scanned for
 * the first project whose title contains the name, ignoring case, and the callback receives it or
 * null.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import app.core.logError
import app.network.NetworkResult
import org.json.JSONArray

internal class FindImportedPdfSearchCallback(
    private val thisFindImportedPdf: ToolbarActivity,
    private val name: String,
    private val callback: (Project?) -> Unit
) : (NetworkResult<Any>) -> Unit {
    override fun invoke(response: NetworkResult<Any>) {
        if (!thisFindImportedPdf.isProgressShowing()) return

        // 204: empty response, treated as no match
        if (response.result == null && response.status != 204) {
            showRequestError(thisFindImportedPdf)

            thisFindImportedPdf.dismissProgress2()
        } else {
            // A result that is not a JSONArray makes the cast throw. It is logged and counted as
            // zero, which also stops the loop below from casting again.
            val n = try {
                (response.result as JSONArray?)?.length() ?: 0
            } catch (t: Throwable) {
                logError(Exception("Invalid designs API response ${response.result}", t))
                0
            }

            var foundProject: Project? = null

            // A 204 with a null result lands here with n == 0, so the callback gets null.
            if (response.result != null && n > 0) {
                var found = false

                // Example: name "menu" over titles "Lunch" and "Dinner Menu" stops after index 1
                // with the second project.
                for (i in 0 until n) {
                    if (found)
                        break

                    (response.result as JSONArray).optJSONObject(i)?.let { jo ->
                        val p = makeProjectFromJson(jo)
                        // Entries that are not objects, that makeProjectFromJson rejects, or that
                        // have no title leave found false.
                        found = p != null && p.title.run { this != null && contains(name, true) }

                        if (found)
                            foundProject = p
                    }
                }
            }

            // This path leaves the progress indicator showing for the callback.
            callback(foundProject)
        }
    }
}
