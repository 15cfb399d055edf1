/*
 * Predicate that keeps companies whose subscription_plan equals workspace; a null plan yields
 * false.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.optStringOrNull
import org.json.JSONObject

internal object WorkspaceFilter : (JSONObject) -> Boolean {
    override fun invoke(company: JSONObject): Boolean =
        company.optStringOrNull("subscription_plan") == "workspace"
}
