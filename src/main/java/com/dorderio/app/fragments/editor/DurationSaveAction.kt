/*
 * Saves a typed duration to its part, refreshes the row and posts the update to the project.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import com.dorderio.core.util.parseIntegerPlain
import com.dorderio.invitations.R

private class DurationSaveAction(
    private val thisOnDuration: VideoPart,
    private val parts: VideoParts
 ) : (String) -> Int? {
    override fun invoke(input: String): Int? {
        val value = input.parseIntegerPlain()

        // Returns null on success, otherwise the string resource id of the error to show.
        return if (value != null) {
            thisOnDuration.duration = value
            parts.refreshItem(thisOnDuration)
            thisOnDuration.postUpdateDefault(parts.project)
            null
        } else {
            R.string.must_not_be_empty
        }
    }
}
