/*
 * Edits the company's website, email, phone number and two address lines in a tour dialog,
 * following the same flow as the company step: showDetails fills the fields, and Next or the IME
 * action on the second address line calls submit. Unlike that step, submit runs no checks and
 * sends every trimmed value, empty or not, through submitSetupForm, then reports the filled ones
 * to Analytics and calls finishSetup. A PhoneFormatter attached in initContent keeps the phone
 * field starting with '+'.
 */
package com.dorderio.app.fragments.tour

import app.callbacks2.Analytics
import android.os.Bundle
import android.text.Editable
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.submitSetupForm
import com.dorderio.core.util.addAfterTextChangedListener
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.trimmedText
import com.dorderio.invitations.R
import kotlinx.android.synthetic.main.dialog_setup_placeholders_contact.*

class SetupPlaceholdersContact : PlaceholderDetailsSetup() {

    override val errorView
        get() = bRefresh
    override val contentView
        get() = llContent

    override fun showDetails(placeholders: Map<String, Collection<String>>) {
        etWebsiteUrl.setText(placeholders["company_website"]?.firstOrNull().orEmpty())
        etEmail.setText(placeholders["company_email"]?.firstOrNull().orEmpty())
        etPhoneNumber.setText(placeholders["company_phone_number"]?.firstOrNull().orEmpty())
        etAddressLine1.setText(placeholders["address_line_1"]?.firstOrNull().orEmpty())
        etAddressLine2.setText(placeholders["address_line_2"]?.firstOrNull().orEmpty())
        etAddressLine2.onImeAction {
            submit()
        }
    }

    override fun getScreen() = DialogScreen.SETUP_PLACEHOLDERS_CONTACT

    fun submit() {
        // Ignores the call while progressMain is visible; the setProgress(0) below is undone by
        // setProgress(8) in onError if the request fails.
        if (progressMain?.isVisible == true)
            return

        setProgress(0)

        val websiteUrl = etWebsiteUrl.trimmedText
        val email = etEmail.trimmedText
        // Only the bare '+' left by PhoneFormatter in an emptied field becomes empty; '+5' is sent
        // as it is.
        val phoneNumber = etPhoneNumber.trimmedText.let { if (it == "+") "" else it }
        val addressLine1 = etAddressLine1.trimmedText
        val addressLine2 = etAddressLine2.trimmedText

        activity?.submitSetupForm(
            "company_website" to websiteUrl,
            "company_email" to email,
            "company_phone_number" to phoneNumber,
            "address_line_1" to addressLine1,
            "address_line_2" to addressLine2,
            onError = { _ ->
                setProgress(8)
                true
            }
        ) {
            if (websiteUrl.isNotEmpty())
                Analytics.report("company_website")

            if (email.isNotEmpty())
                Analytics.report("company_email")

            if (phoneNumber.isNotEmpty())
                Analytics.report("company_phone_number")

            if (addressLine1.isNotEmpty())
                Analytics.report("address_line_1")

            if (addressLine2.isNotEmpty())
                Analytics.report("address_line_2")

            finishSetup()
        }
    }

    override fun configureAlert(db: AlertDialog.Builder) {
        super.configureAlert(db)
        // Builder buttons close the dialog on click; this empty listener only creates the button,
        // and onShowAlertDialog swaps in submit.
        db.setPositiveButton(R.string.next) { _, _ -> }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        etPhoneNumber.addAfterTextChangedListener(PhoneFormatter)
    }

    override fun onShowAlertDialog(d: AlertDialog) {
        super.onShowAlertDialog(d)

        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            submit()
        }
    }

    companion object {
        /** Read by the dialogs' shared button listener, NoOpDialogClickListener. */
        const val CLASS_ID = 0

        const val REQUEST_CODE = 0
    }

    /**
     * Makes sure the number starts with '+', drops a '0' right after it
     * and drops the third character of a "+10" or "+11" prefix.
     */
    private object PhoneFormatter : (Editable) -> Unit {
        override fun invoke(text: Editable) {
            // Changing the Editable triggers the listener again, and each pass applies one rule.
            // Typing "0" into an empty field gives "+0" and then "+". An emptied field becomes
            // "+", which submit treats as empty.
            if (!text.startsWith('+'))
                // Pasting '0044' gives '+0044', then '+044' on the next pass, then '+44'.
                text.insert(0, "+")
            else if (text.startsWith("+0"))
                text.delete(1, 2)
            else if (text.startsWith("+10") || text.startsWith("+11"))
                // The character at index 2 goes, so '+1055' becomes '+155', and '+1000' shrinks
                // pass by pass to '+1'.
                text.delete(2, 3)
        }
    }
}
