/*
 * Receives the credit result, records a null result as an error, marks credits as loaded and then
 * passes every shared flag to Templates.handleTemplateCredits. The flags are Ref.BooleanRef boxes,
 * so whatever is set here can be seen by every other holder of the same refs.
 */
package com.dorderio.app.fragments

import android.view.View
import kotlin.jvm.internal.Ref
import app.model.Format
import app.model.SizeHolder
import org.json.JSONObject

internal class CreditsLoadedCallback(
    private val error: Ref.BooleanRef,
    private val creditLoaded: Ref.BooleanRef,
    private val expensesLoaded: Ref.BooleanRef,
    private val templates: Templates,
    private val item: SizeHolder?,
    private val view: View,
    private val position: Int,
    private val restrictions: JSONObject,
    private val format: Format?,
    private val ownedTemplatesHaveChanged: Ref.BooleanRef
) : (Int?) -> Unit {
    override fun invoke(result: Int?) {
        // Only null counts as failure, and zero does too not. The numeric value is never
        // forwarded, so only whether it is null matters.
        if (result == null)
            error.element = true

        // This flag is set even after an error, so it reports that the call finished, not that it
        // succeeded.
        creditLoaded.element = true

        Templates.handleTemplateCredits(
            creditLoaded = creditLoaded,
            expensesLoaded = expensesLoaded,
            templates = templates,
            error = error,
            item = item,
            view = view,
            position = position,
            restrictions = restrictions,
            format = format,
            ownedTemplatesHaveChanged = ownedTemplatesHaveChanged
        )
    }
}
