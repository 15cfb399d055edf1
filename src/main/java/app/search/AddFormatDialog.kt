package app.search

import android.widget.EditText
import com.dorderio.invitations.R

/** Adds a named custom format to the user's formats. */
class AddFormatDialog : CustomFormatDialog() {

    override val screenName get() = "Add Format"

    override fun nameField(): EditText? = view?.findViewById(R.id.etName)
}
