/*
 * Dismiss listener that treats a dismissal without the shared confirmed flag set as a cancel.
 * Depending on kind, it logs the SignIn owner's activity out or finishes a PdfPasswordActivity.
 */
package app.dialogs

import android.content.DialogInterface
import com.dorderio.app.SignIn
import com.dorderio.app.activity.PdfPasswordActivity
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.logOut
import kotlin.jvm.internal.Ref

class CancelDismissListener(private val confirmed: Ref.BooleanRef, private val owner: Any, private val kind: Int) :
        DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        when (kind) {
            // Kind 0 needs owner to be a SignIn; any other kind needs a PdfPasswordActivity, or
            // the cast throws ClassCastException.
            0 -> {
                val signIn = (owner as SignIn)
                // The flag is read at dismiss time, so it must be set before the dialog is
                // dismissed to skip the logout.
                if (!confirmed.element)
                    signIn.activity.logOut(LogOutFlow.LOGIN_CANCEL)
            }
            else -> {
                val activity = (owner as PdfPasswordActivity)
                if (!confirmed.element)
                    activity.finish()
            }
        }
    }
}
