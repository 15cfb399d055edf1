/*
 * Maps the HTTP status of a companies request to a completion call with success flag, status and
 * processed list. Status 200 or 204 succeeds with the processed result. Status 404 fails for a
 * shared workspace, but otherwise is logged and succeeds with an empty list. Any other status
 * fails with null.
 */
package com.dorderio.app.utilities

import app.dialogs.Hosts as ServerUrls
import java.net.HttpURLConnection
import app.model.Company
import app.network.NetworkResult
import org.json.JSONArray
import app.core.logError
import app.core.logVerbose

class CompaniesResponseHandler(private val sharedWorkspace: Boolean, private val completion: (success: Boolean, status: Int, companies: List<Company>?) -> Unit, private val endpoint: String) : (NetworkResult<JSONArray>) -> Unit {

    override fun invoke(companies: NetworkResult<JSONArray>) {
        logVerbose("companies: $companies")

        when (companies.status) {
            // No content (204) is handled like 200 and still goes through processCompanies with
            // whatever result it holds.
            HttpURLConnection.HTTP_OK,
            HttpURLConnection.HTTP_NO_CONTENT ->
                completion(
                        true,
                        companies.status,
                        processCompanies(companies.result, sharedWorkspace)
                )
            HttpURLConnection.HTTP_NOT_FOUND -> {
                if (sharedWorkspace) {
                    completion(false, companies.status, null)
                } else {
                    // Outside a shared workspace a 404 is logged with the full URL, then reported
                    // as success with an empty array.
                    logError(Exception("404 for ${ServerUrls.apiBaseUrl}$endpoint"))

                    completion(
                            true,
                            companies.status,
                            processCompanies(JSONArray(), false)
                    )
                }
            }
            else -> completion(false, companies.status, null)
        }
    }
}
