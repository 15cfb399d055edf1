/*
 * Handles the response to a restricted-template fetch. It parses the JSON body into a template,
 * stores it on Templates and swaps it into every cached generated-template list by id. It then
 * posts a loaded event and refreshes the list. A pending id that matches selects that template and
 * marks it retried, while a different pending id is cleared with an error toast.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.util.parseJson
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import app.model.Design
import app.network.NetworkResult
import org.json.JSONObject
import com.dorderio.app.activity.RestrictedTemplateTypeToken

class BrandingTemplatePagesCallback(
    private val templates: Templates
) : (NetworkResult<JSONObject>) -> Unit {
    override fun invoke(response: NetworkResult<JSONObject>) {
        val r = response.result?.let {
            it.toString().parseJson(RestrictedTemplateTypeToken())
        }

        if (r != null) {
            templates.restrictedTemplate = r

            for (list in Cache.generatedTemplatesByKey.values) {
                // Entries that are not Design never match, so only Designs with the same id are
                // replaced.
                val i = list.indexOfFirst { (it as? Design)?.id == r.id }
                if (i > -1) list[i] = r
            }

            Event("cmdRestrictedTemplateLoaded", r).post(0L)

            templates.notifyDataChanged()

            if (r.id == templates.pendingTemplateId) {
                templates.pendingTemplateId = null
                templates.retriedTemplateId = r.id
                val position = templates.items.indexOf(r)
                templates.selectTemplate(null, position, r)
                templates.clearLoading()
                // Returns early so clearLoading below does not run a second time.
                return
            } else if (templates.pendingTemplateId != null) {
                templates.pendingTemplateId = null
                templates.showFragmentToast(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)
            }
        } else {
            templates.showRequestError()
        }

        templates.clearLoading()
    }
}
