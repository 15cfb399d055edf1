/*
 * Forwards a click to importAfterTermsAccepted with the captured acceptance flag, dialog, rights
 * flag, activity, project and via string; the clicked view is not used.
 */
package app.callbacks2

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.importAfterTermsAccepted
import com.dorderio.core.activity.ToolbarActivity
import kotlin.jvm.internal.Ref

class PdfImportAltClickListener(
    private val accepted: Ref.BooleanRef,
    private val dialog: AlertDialog?,
    private val confirmedAllRights: Ref.BooleanRef,
    private val activity: ToolbarActivity,
    private val project: Project,
    private val via: String
) : View.OnClickListener {
    override fun onClick(v: View) = importAfterTermsAccepted(accepted, dialog, confirmedAllRights, activity, project, via)
}
