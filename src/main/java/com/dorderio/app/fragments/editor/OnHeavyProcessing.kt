/*
 * Sets the shared heavy-processing flag and shows a progress dialog whose message reads as
 * downloading when a call is given, and as processing otherwise.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.invitations.R
import kotlin.jvm.internal.Ref
import okhttp3.Call

internal class OnHeavyProcessing(
    private val heavyProcessing: Ref.BooleanRef,
    private val parts: VideoParts
) : Function1<Call?, Unit> {

    override fun invoke(call: Call?) {
        heavyProcessing.element = true
        parts.showProgress(
            R.string.this_may_take_a_while,
            if (call != null) R.string.downloading_file else R.string.processing
        )

        // Listen for cancellation at any point
        val dialog = parts.dialog
        if (dialog != null)
            // Dismissing the dialog cancels the call only while the shared flag is still true.
            dialog.setOnDismissListener { if (heavyProcessing.element) call?.cancel() }
    }
}
