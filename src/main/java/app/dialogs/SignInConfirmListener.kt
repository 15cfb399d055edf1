/*
 * Positive-button handler that starts the profile fetch for the chosen company, records the press
 * and then dismisses the dialog.
 */
package app.dialogs

import android.content.DialogInterface
import com.dorderio.app.SignIn
import com.dorderio.core.util.dismissSafely
import app.model.Company
import kotlin.jvm.internal.Ref

class SignInConfirmListener(private val signIn: SignIn, private val company: Ref.ObjectRef<Company?>, private val pressedOk: Ref.BooleanRef) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Throws if no company has been stored in the reference before the button is pressed.
        signIn.fetchMemberProfileAndProceed(company.element!!.id)

        // Set before dismissing, so a dismiss listener reading this flag sees the close as a
        // confirmation.
        pressedOk.element = true

        dialog.dismissSafely()
    }
}
