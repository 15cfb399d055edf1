/*
 * Shows the "this may take a while" progress message with the processing title on the parts
 * screen.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.invitations.R

internal class ProcessingMessageAction(
    private val parts: VideoParts
) : () -> Unit {
    override fun invoke() {
        parts.showProgress(R.string.this_may_take_a_while, R.string.processing)
    }
}
