/*
 * Adds continue and cancel buttons to an alert. Continue requires both the terms and privacy boxes
 * to be checked. It then records acceptance, stores PDF-flavour consent flags, sets offline mode
 * unless the flow was manual, and runs andDo. Otherwise it shows a toast.
 */
package com.dorderio.app.utilities

import android.widget.CompoundButton
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder
import app.display.getDefaultPreferences
import app.display.putBoolean
import kotlin.jvm.internal.Ref

class EnterGuestModeDialog(
    private val cbTerms: CompoundButton,
    private val cbPrivacy: CompoundButton,
    private val activity: ToolbarActivity,
    private val accepted: Ref.BooleanRef,
    private val cbConfirmedAllRights: CompoundButton?,
    private val manually: Boolean,
    private val andDo: () -> Unit
) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.positiveButton(R.string.action_continue) {
            if (cbTerms.isChecked && cbPrivacy.isChecked) {
                // A shared Ref is written so the code that built the dialog can read the outcome
                // after it closes.
                accepted.element = true

                if (isPdfFlavor) {
                    preferences.putBoolean("prefsKeyAcceptedPdfTerms", true)
                    // Stored as false when the rights checkbox is absent, not only when it is
                    // unchecked.
                    preferences.putBoolean("prefsKeyHasAllFuturePdfFontsRights", cbConfirmedAllRights != null && cbConfirmedAllRights.isChecked)
                }

                // Only the automatic path turns on "offline_mode". Manual entry leaves the setting
                // as it is.
                if (!manually)
                    getDefaultPreferences().putBoolean("offline_mode", true)

                andDo()
            } else
                activity.iToastRes(R.string.terms_must_be_accepted_to_proceed)
        }

        // Cancel has an empty handler and sets no flags.
        alert.negativeButton(android.R.string.cancel) { }
    }
}
