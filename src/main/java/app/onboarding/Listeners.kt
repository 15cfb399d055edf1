package app.onboarding

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import app.callbacks2.AppConfig
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.EditProfileActivity
import com.dorderio.app.fragments.editor.SimpleEditor
import com.dorderio.app.fragments.tour.AccountSetupBase
import com.dorderio.app.fragments.tour.RateAppDialog
import com.dorderio.app.utilities.isLogoEditorWithoutFlag

// The click listeners of the rating prompt, the setup dialogs and the layer search, each told by
// its target which of that screen's buttons it serves.

/** The 1 and 4 star buttons of the rating prompt; "select all", "next" and "previous" (2) of the layer search. */
class ButtonClickListener(private val target: Any, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (target) {
            is RateAppDialog -> RateAppDialog.submit(target, if (action == 0) 1 else 4, false, 2)
            is SimpleEditor -> if (action == 0)
                target.layerElements?.filterTo(arrayListOf()) { it.text?.contains(target.searchText, ignoreCase = true) == true }
                    ?.let { target.updateSelectedElements(it) }
            else if (action == 2)
                target.searchBackward()
            else
                target.searchForward()
        }
    }
}

/** The 2 and 5 star buttons of the rating prompt. */
class RateClickListener(private val dialog: RateAppDialog, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View) = RateAppDialog.submit(dialog, if (action == 0) 2 else 5, false, 2)
}

/** The close button and the 3 star button of the rating prompt. */
class ViewClickListener(private val dialog: RateAppDialog, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        if (action == 0) dialog.dismiss() else RateAppDialog.submit(dialog, 3, false, 2)
    }
}

/** "No" of the rating question; "back" of the theme setup, to the screen before it. */
class DialogButtonListener(private val target: Any, private val action: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (target) {
            is RateAppDialog -> RateAppDialog.submit(target, 0, false, 1)
            is AccountSetupBase -> target.showDialog(if (isLogoEditorWithoutFlag) AppConfig.flow.last() else DialogScreen.SETUP_FORMATS)
        }
    }
}

/** "Skip this for now" of the email validation: the dialog just closes. */
object NegativeButtonListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}

/** A button whose click is handled once the dialog shows, so the builder's listener does nothing. */
object EmptyClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
