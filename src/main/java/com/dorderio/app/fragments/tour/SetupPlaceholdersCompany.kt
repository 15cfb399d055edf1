/*
 * Edits the company name and three taglines in a tour dialog. showDetails fills the fields from a
 * placeholder map, and either the dialog's Next button or the IME action on the long tagline calls
 * submit. submit requires a name and a short tagline, then sends all four trimmed values through
 * submitSetupForm. On success it reports each filled field to Analytics and calls finishSetup.
 */
package com.dorderio.app.fragments.tour

import app.callbacks2.Analytics
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.submitSetupForm
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.trimmedText
import com.dorderio.invitations.R
import kotlinx.android.synthetic.main.dialog_setup_placeholders_company.*
import com.dorderio.app.utilities.clearError
import com.dorderio.app.utilities.showError

class SetupPlaceholdersCompany : PlaceholderDetailsSetup() {

    override val errorView
        get() = bRefresh
    override val contentView
        get() = llContent

    override fun showDetails(placeholders: Map<String, Collection<String>>) {
        // Each field takes the first value under its key, or an empty string when the key is
        // missing or its collection is empty.
        etCompanyName.setText(placeholders["company_name"]?.firstOrNull().orEmpty())
        etShortTagline.setText(placeholders["slogan_short"]?.firstOrNull().orEmpty())
        etMediumTagline.setText(placeholders["slogan_medium"]?.firstOrNull().orEmpty())
        etLongTagline.setText(placeholders["slogan_long"]?.firstOrNull().orEmpty())
        etLongTagline.onImeAction {
            submit()
        }
    }

    override fun getScreen() = DialogScreen.SETUP_PLACEHOLDERS_COMPANY

    fun submit() {
        // Ignores the call while progressMain is visible, so repeated taps on Next or the IME
        // action do not send the form twice.
        if (progressMain?.isVisible == true)
            return

        setProgress(0)

        arrayOf<TextView>(etCompanyName, etShortTagline, etMediumTagline, etLongTagline).onEach {
            it.clearError()
        }

        val companyName = etCompanyName.trimmedText
        val shortTagline = etShortTagline.trimmedText
        val mediumTagline = etMediumTagline.trimmedText
        val longTagline = etLongTagline.trimmedText

        var error = false

        // Both checks run before returning, so an empty name and an empty short tagline are
        // flagged together; the medium and long taglines may be left empty.
        if (companyName.isEmpty()) {
            etCompanyName.showError(R.string.must_not_be_empty)
            error = true
        }

        if (shortTagline.isEmpty()) {
            etShortTagline.showError(R.string.must_not_be_empty)
            error = true
        }

        if (error) {
            setProgress(8)
            return
        }

        activity?.submitSetupForm(
            "company_name" to companyName,
            "slogan_short" to shortTagline,
            "slogan_medium" to mediumTagline,
            "slogan_long" to longTagline,
            onError = { _ ->
                setProgress(8)
                true
            }
        ) {
            // The name and short tagline are always non-empty here, since validation returned
            // otherwise; the other two are reported only when filled.
            if (companyName.isNotEmpty())
                Analytics.report("company_name")

            if (shortTagline.isNotEmpty())
                Analytics.report("slogan_short")

            if (mediumTagline.isNotEmpty())
                Analytics.report("slogan_medium")

            if (longTagline.isNotEmpty())
                Analytics.report("slogan_long")

            finishSetup()
        }
    }

    override fun configureAlert(db: AlertDialog.Builder) {
        super.configureAlert(db)
        // Builder buttons close the dialog on click; this empty listener only creates the button,
        // and onShowAlertDialog replaces it so a failed check leaves the dialog open.
        db.setPositiveButton(R.string.next) { _, _ -> }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        // Hiding the two longer taglines does not clear them: submit still sends whatever text
        // showDetails put there.
        if (microApp == MicroApp.LOGO) {
            tilMediumTagline.visibility = View.GONE
            tilLongTagline.visibility = View.GONE
        }
    }

    override fun onShowAlertDialog(d: AlertDialog) {
        super.onShowAlertDialog(d)

        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            submit()
        }
    }

    companion object {
        const val REQUEST_CODE = 0
    }
}
