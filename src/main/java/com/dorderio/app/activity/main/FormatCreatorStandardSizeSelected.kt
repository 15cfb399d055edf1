/*
 * Fills the format creator from the standard size at the selected index, setting name, width,
 * height and unit toggle. Fields that are missing are skipped. A failure while choosing the unit
 * is logged and does not undo the fields already set.
 */
package com.dorderio.app.activity.main

import androidx.core.view.get
import com.dorderio.app.model.Cache
import com.dorderio.core.util.normalizeDecimalSeparators
import com.dorderio.core.util.trimmedText
import app.core.logThrowable
import com.dorderio.app.model.FormatSize

internal class FormatCreatorStandardSizeSelected(val allStandardCustomSizes: List<FormatSize>, val formatCreatorView: FormatCreatorView) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // An index outside the list throws here, before any field changes.
        val cs = allStandardCustomSizes[it]

        formatCreatorView.nameField()?.run {
            val s: String? = trimmedText
            // Only replace the name if it is empty or still one of the standard names
            if (s.isNullOrEmpty() || allStandardCustomSizes.any { it.name == s })
                setText(cs.name)
        }

        // Width and height are written as their toString text with decimal separators normalized.
        formatCreatorView.widthField()?.setText(cs.size.width.toString().normalizeDecimalSeparators())
        formatCreatorView.heightField()?.setText(cs.size.height.toString().normalizeDecimalSeparators())

        try {
            formatCreatorView.unitToggleGroup()?.run {
                // The unit is matched case-insensitively against Cache.teams labels. Its index
                // picks the toggle group's child whose id is checked; 'cm' would match a 'CM'
                // label.
                val indexOfSelectedUnit = Cache.teams.indexOf(Cache.teams.first { it.label.equals(cs.unit, ignoreCase = true) })
                check(this[indexOfSelectedUnit].id)
            }
        } catch (t: Throwable) { logThrowable(6, t) }
    }
}
