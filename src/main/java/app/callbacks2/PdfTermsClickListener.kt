/*
 * Handles a click in the PDF terms dialog. If the terms box is checked, it sets the shared
 * accepted flag, saves acceptance in prefs and, when the rights box is also checked, saves the
 * rights confirmation. It then closes the dialog and restarts showImportPdfDialogs with the
 * original options. If the terms box is unchecked, it only shows a toast and nothing changes.
 */
package app.callbacks2

import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showImportPdfDialogs
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R
import kotlin.jvm.internal.Ref
import app.display.putBoolean

class PdfTermsClickListener(private val cbTerms: CompoundButton,
                            private val accepted: Ref.BooleanRef,
                            private val cbConfirmedAllRights: CompoundButton,
                            private val dialog: AlertDialog,
                            private val activity: ToolbarActivity,
                            private val project: Project,
                            private val withEditing: Boolean,
                            private val withTerms: Boolean,
                            private val showProgress: Boolean) : View.OnClickListener {
    override fun onClick(v: View) {
        if (cbTerms.isChecked) {
            // Set before the dialog is dismissed, so dismiss listeners that share this flag see
            // the dialog as accepted and skip their declined handling.
            accepted.element = true
            prefs.putBoolean("prefsKeyAcceptedPdfTerms", true)

            if (cbConfirmedAllRights.isChecked)
                prefs.putBoolean("prefsKeyHasAllFuturePdfFontsRights", true)

            dialog.dismissSafely()
            // Continues with the same project and flags that were passed to this listener.
            activity.showImportPdfDialogs(project, withEditing, withTerms, showProgress)
        } else
            activity.iToastRes(R.string.terms_must_be_accepted_to_proceed)
    }
}
