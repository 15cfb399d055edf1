/*
 * Text-change callback that clears the emails field's error as soon as its text changes; the
 * change arguments are ignored.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.clearError

internal class AddUserViewHolderTextChanged(private val holder: TeamActivity.AddUserViewHolder) : Function4<CharSequence, Int, Int, Int, Unit> {
    override fun invoke(p1: CharSequence, p2: Int, p3: Int, p4: Int) {
        clearError(holder.emailsField)
    }
}
