/*
 * Receives the expenses outcome, marks an error when it failed, stores whether owned templates
 * changed and marks expenses as loaded. It then calls the same Templates.handleTemplateCredits
 * handler that CreditsLoadedCallback calls, with the same kinds of shared Ref flags.
 */
package com.dorderio.app.fragments

import android.view.View
import kotlin.jvm.internal.Ref
import app.model.Format
import app.model.SizeHolder
import org.json.JSONObject

internal class ExpensesLoadedCallback(
    private val error: Ref.BooleanRef,
    private val ownedTemplatesHaveChanged: Ref.BooleanRef,
    private val expensesLoaded: Ref.BooleanRef,
    private val creditLoaded: Ref.BooleanRef,
    private val templates: Templates,
    private val item: SizeHolder?,
    private val view: View,
    private val position: Int,
    private val restrictions: JSONObject,
    private val format: Format?
) : (Boolean, Boolean) -> Unit {
    override fun invoke(result: Boolean, ownedTemplatesHaveChanged: Boolean) {
        // A false result sets the error flag, but the flag updates below still run.
        if (!result)
            error.element = true

        // The parameter shadows the field, so this. is needed to write into the shared ref; it
        // replaces any earlier value.
        this.ownedTemplatesHaveChanged.element = ownedTemplatesHaveChanged
        expensesLoaded.element = true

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
            ownedTemplatesHaveChanged = this.ownedTemplatesHaveChanged
        )
    }
}
