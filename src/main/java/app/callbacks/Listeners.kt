package app.callbacks

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import com.dorderio.app.activity.main.EditProfileActivity
import com.dorderio.app.fragments.tour.RateAppDialog
import com.dorderio.app.utilities.resendValidationEmail

/** "Yes" of the rating question: the user loves the app. */
class PositiveButtonListener(private val dialog: RateAppDialog, private val action: Int) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, which: Int) = RateAppDialog.submit(dialog, 0, true, 1)
}

/** "Change email address" of the email validation: the profile, where the address is edited. */
object NeutralButtonListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        (dialog as? Dialog)?.context?.let { it.startActivity(Intent(it, EditProfileActivity::class.java)) }
    }
}

object DialogListeners {
    /** Sends the validation email again. */
    @JvmField
    val RESEND = DialogInterface.OnClickListener { dialog, _ ->
        (dialog as? Dialog)?.context?.let { resendValidationEmail(it, null) }
    }

    /** Closes a setup dialog whose own button handles the answer. */
    @JvmField
    val DONE = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
}

/** Takes what was typed in a dialog's field. */
fun interface SubmitCallback {
    fun onSubmit(text: String)
}
