/*
 * Clears the error on the held comment field each time its text changes; the new text itself is
 * ignored.
 */
package com.dorderio.app.utilities

import android.text.Editable
import android.widget.EditText
import org.jetbrains.anko.internals.AnkoInternals

internal class CommentTextChangedListener(private val etComment: EditText) : (Editable) -> Unit {
    override fun invoke(editable: Editable) {
        ViewUtils.clearError(etComment)
    }
}
