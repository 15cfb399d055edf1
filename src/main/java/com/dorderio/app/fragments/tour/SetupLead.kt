/*
 * Runs the setup step that asks for a company phone number as a country code plus a national
 * number. Skip goes straight to the formats step. Next and the keyboard action both go through
 * validateAndSubmit, which checks both fields, saves the combined number through updateUserDetails
 * and opens the formats step only after the save succeeds. A visible progress bar marks a save in
 * flight and blocks a second one.
 */
package com.dorderio.app.fragments.tour

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.addAfterTextChangedListener
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.onImeAction
import com.dorderio.invitations.R
import app.core.fromHtmlCompat
import app.display.ResourceHelper
import kotlinx.android.synthetic.main.dialog_setup_lead.*
import app.onboarding.SetupDialogFragment
import app.onboarding.SetupDialog.SetupDialogHelper
import app.onboarding.SetupDialogListener
import app.callbacks2.Analytics
import com.dorderio.app.utilities.ViewUtils

class SetupLead : SetupDialogFragment() {
    companion object {
        const val unusedFlag = 0
    }

    override fun getScreen() = DialogScreen.SETUP_LEAD
    override fun getIndicatorCount() = 2

    override fun configureAlert(db: AlertDialog.Builder) {
        db.setPositiveButton(R.string.next, SetupDialogListener.LEAD)
        db.setNeutralButton(R.string.skip) { _, _ ->
            showDialog(DialogScreen.SETUP_FORMATS, false)
        }
    }

    override fun onShowAlertDialog(d: AlertDialog) {
        super.onShowAlertDialog(d)
        // Setting the listener on the shown dialog's button replaces the one given in
        // configureAlert, so a tap no longer closes the dialog by itself and the dialog stays open
        // while fields are invalid.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { validateAndSubmit() }
    }

    override val layoutRes = R.layout.dialog_setup_lead

    override fun initContent(savedInstanceState: Bundle?) {
        SetupDialogHelper.initViews(this)

        bClose.setOnClickListener { dismiss() }

        tvTitle.text = ResourceHelper.getString(
            R.string.our_business_solution_we_brand_may_be_suitable_for_your_organization
        ).fromHtmlCompat()

        etPhoneNumber.run {
            onImeAction { validateAndSubmit() }
        }

        // Edits the text in place as it is typed: for example "107" becomes "17", and a leading
        // "0" is removed.
        etPhoneCountryCode.addAfterTextChangedListener {
            when {
                it.startsWith('0') -> {
                    // Prevent initial 0 in the country code
                    it.delete(0, 1)
                }
                it.startsWith("10") || it.startsWith("11") -> {
                    // Drop the second digit of codes starting with 10 or 11
                    it.delete(1, 2)
                }
            }
        }

        etPhoneNumber.addAfterTextChangedListener {
            when {
                it.startsWith('0') -> {
                    // Prevent initial 0 in the national significant number
                    it.delete(0, 1)
                }
            }
        }

        etPhoneNumber.run {
            onImeAction { validateAndSubmit() }
        }
    }

    fun validateAndSubmit() {
        // Errors from an earlier attempt are cleared first, and every failing field is then
        // flagged rather than stopping at the first one.
        arrayOf<TextView>(etPhoneCountryCode, etPhoneNumber).forEach { ViewUtils.clearError(it) }

        val etPhoneCountryCodeText = etPhoneCountryCode.getTrimmedText()
        val etPhoneNumberText = etPhoneNumber.getTrimmedText()

        var hasError = false

        if (etPhoneCountryCodeText.isEmpty()) {
            ViewUtils.setError(etPhoneCountryCode, R.string.please_specify)
            hasError = true
        }

        // The national number must have at least four characters after trimming, so "123" is
        // rejected and "1234" is accepted.
        if (etPhoneNumberText.length < 4) {
            ViewUtils.setError(etPhoneNumber, R.string.please_specify)
            hasError = true
        }

        if (!hasError) {
            val pbMain = progressMain

            // A visible progress bar means a save is still running, so repeated taps or keyboard
            // actions send nothing more; if the layout has no progress bar the save goes ahead.
            if (pbMain == null || pbMain.visibility != View.VISIBLE) {
                // Country code "44" and number "7700900" give "+44 7700900".
                val number = "+$etPhoneCountryCodeText $etPhoneNumberText"

                setProgress(View.VISIBLE)

                activity?.updateUserDetails(
                    "company_phone_number" to number,
                    onResult = {
                        setProgress(View.GONE)
                        true
                    },
                    onSuccess = {
                        Analytics.logSimpleEvent("company_phone_number")
                        showDialog(DialogScreen.SETUP_FORMATS, false)
                    }
                )
            }
        }
    }
}
