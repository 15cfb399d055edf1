/*
 * Parses the restricted template response into PageOrder and flags an error when no template
 * results. A template that is loaded is announced through an Event, and the template request is
 * then marked done.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Event
import com.dorderio.core.util.fromJsonSafe
import com.dorderio.app.activity.RestrictedTemplateTypeToken
import kotlin.jvm.internal.Ref
import com.dorderio.app.model.RestrictedTemplate
import app.network.NetworkResult
import org.json.JSONObject

class PageOrderRefreshTemplate(
    private val order: PageOrder,
    private val error: Ref.BooleanRef,
    private val templateLoaded: Ref.BooleanRef,
    private val formatsLoaded: Ref.BooleanRef,
    private val moreFormatSectionsLoaded: Ref.BooleanRef,
    private val restrictionsLoaded: Ref.BooleanRef,
    private val projectLoaded: Ref.BooleanRef,
    private val reloadFormatNameOnSuccess: Boolean
) : (NetworkResult<JSONObject>) -> Unit {

    override fun invoke(result: NetworkResult<JSONObject>) {
        // The assignment always replaces the previous template, so a null response clears one
        // loaded earlier.
        order.restrictedTemplate = result.result?.toString()?.let {
            it.fromJsonSafe<RestrictedTemplate>(RestrictedTemplateTypeToken())
        }

        // This reads the stored property back, so the check sees exactly what was assigned.
        order.restrictedTemplate.let { template ->
            if (template == null)
                error.element = true
            else
                Event("cmdRestrictedTemplateLoaded", template).post(0L)
        }

        // The flag is marked loaded on both paths, so only error tells a failure apart from a
        // success.
        templateLoaded.element = true
        PageOrder.refreshWhenLoaded(formatsLoaded, moreFormatSectionsLoaded, restrictionsLoaded, templateLoaded, projectLoaded, order, error, reloadFormatNameOnSuccess)
    }
}
