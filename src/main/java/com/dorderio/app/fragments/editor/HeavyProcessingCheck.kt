/*
 * Decides whether heavy processing should block the caller and tracks, through a shared flag,
 * whether its dialog is already up.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.base.runDelayed
import app.core.isActive
import kotlin.jvm.internal.Ref

private class HeavyProcessingCheck(
    private val heavyProcessing: Ref.BooleanRef
) : (VideoParts, String) -> Boolean {
    override fun invoke(it: VideoParts, output: String): Boolean {
        // Returns true only when heavy processing is expected and the fragment is active;
        // otherwise nothing is touched.
        return if (it.isHeavyProcessingExpected() && it.isActive()) {
            // The first hit sets the flag, and the dialog's dismissal clears it again so a later
            // call starts over.
            if (!heavyProcessing.element) {
                heavyProcessing.element = true
                it.heavyProcessingDialog?.setOnDismissListener {
                    heavyProcessing.element = false
                }
            } else {
                // Dialog was already shown once, show the processing message again
                runDelayed(action = ProcessingMessageAction(it))
            }

            true
        } else {
            false
        }
    }
}
