package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.utilities.isProjectConsentForbidden
import app.display.getActivity
import app.display.getBoolean
import app.display.getDefaultPreferences
import app.display.getString
import app.display.hideKeyboard
import app.display.hideViewKeyboard
import app.core.log
import com.dorderio.app.utilities.clearViewError
import com.dorderio.app.utilities.showViewErrorMessage
import com.dorderio.app.utilities.showViewErrorRes
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.test.feedback
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.addAfterTextChangedListener
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.iToast
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.showViewToast
import com.dorderio.core.util.toDialogTag
import com.dorderio.invitations.R
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import java.lang.ref.WeakReference
import org.json.JSONObject

internal class MaoniHandler(
    private val emailHint: String,
    private val defaultEmail: String?,
    private val support: Support,
    private val claimNotesHint: String,
    private val claimCountryLabel: String,
    private val claimTypeLabel: String,
    private val validClaimText: String,
    private val infringementTypes: Array<String>,
    private val activity: Activity,
    private val countryNames: Array<String>,
    private val autoFocusComment: Boolean,
    private val projectConsentText: String,
    private val subjectRes: Int?,
    private val network: String,
    private val userName: String?,
    private val onSuccess: ((JSONObject) -> Unit)?,
    private val extraInfo: JSONObject,
    private val screenshotFile: File?
) : org.rm3l.maoni.common.contract.Handler, AdapterView.OnItemSelectedListener, View.OnTouchListener {

    /**
     * Held weakly so the handler does not keep the dialog's context alive. It stays null until
     * onCreate runs.
     */
    var contextRef: WeakReference<Context>? = null

    private var emailField: EditText? = null
    private var projectConsentBox: CheckBox? = null
    private var claimNotesField: EditText? = null
    var countrySpinner: Spinner? = null
    private var infringementSpinner: Spinner? = null
    private var validClaimBox: CheckBox? = null

    private var claimCountry: String? = null
    /**
     * Set once the user tries to submit a claim without ticking the owner box. It is never reset,
     * so the payload flags the attempt even if a later submit succeeds.
     */
    private var attemptedInvalidClaim = false
    /**
     * Lets onItemSelected tell user picks apart from selections caused by swapping the adapter or
     * calling setSelection. onTouch sets it, and each selection callback clears it.
     */
    private var spinnerTouched = false

    override fun onSendButtonClicked(screen: org.rm3l.maoni.common.model.Feedback): Boolean {
        JSONObject(getDeviceAndAppInfo(screen)).also { maoni: JSONObject ->
            if (support == Support.COPYRIGHT) {
                // Notes come first, then the requested action after a blank line. For example,
                // notes "A" and comment "B" give "A\n\nB".
                maoni.put("comment", "${claimNotesField!!.getTrimmedText()}\n\n${screen.userComment}")
                maoni.put("requested_action", screen.userComment)
                maoni.put("claim_notes", claimNotesField!!.getTrimmedText())
                maoni.put("claim_country", claimCountry)
                // Stores both index and label. For example, the third entry "X" is sent as "2
                // (X)".
                maoni.put("infringement_type", "${infringementSpinner!!.selectedItemPosition} (${infringementSpinner!!.selectedItem})")
                maoni.put("valid_claim", validClaimBox!!.isChecked.toString())

                if (attemptedInvalidClaim)
                    maoni.put("attempted_invalid_claim", "true")
            } else {
                maoni.put("comment", screen.userComment)
            }

            addAppInfo(maoni)
            maoni.put("network", network)
            maoni.put("name", userName ?: getUserFirstName())

            // Runs before the consent check, so any project_id or page_id this callback adds can
            // still be removed below.
            onSuccess?.invoke(maoni)

            val noConsentToProject = projectConsentBox?.isChecked == false
            // project_consent is written only when some project identifier is present. Removal
            // acts on the payload only, and extraInfo is left as it is.
            if (maoni.has("project_id") || maoni.has("page_id") || extraInfo.has("page_ids")) {
                if (noConsentToProject) {
                    maoni.remove("project_id")
                    maoni.remove("page_id")
                    maoni.remove("page_ids")
                }

                maoni.put("project_consent", if (noConsentToProject) "forbidden" else "allowed")
            }

            if (isPdfFlavor && prefs.getBoolean("prefsKeyHasAllFuturePdfFontsRights")) {
                maoni.put("confirmed_rights_to_all_used_and_future_pdf_fonts", true)
            }

            // subjectRes is used unless it is the printing-size message, in which case the support
            // type's own subject is used.
            val subject =
                getString((subjectRes ?: support.subjectId).let {
                    if (it != R.string.we_dont_support_printing_this_size_yet_etc)
                        it
                    else
                        null
                } ?: support.subjectId)

            // Priority order is the typed email, then the constructor default, then the stored
            // preference. The field is null when the user is not logged in.
            val userEmail =
                emailField?.getTrimmedText()
                    ?: defaultEmail
                    ?: getDefaultPreferences().getString("user_email")

            activity.submitFeedback(
                maoni,
                support,
                subject,
                userEmail,
                // The screenshot is only attached when the user chose to include it
                if (screen.includeScreenshot) screen.screenshotFile else null,
                screenshotFile.takeUnless { noConsentToProject }
            )

            // Feature requests get the notification dialog instead of a thank-you toast. A custom
            // subject gets the short thanks; otherwise the toast adds the response-time line.
            if (support == Support.FEATURE_REQUEST) {
                activity.showEmailNotificationsDialog()
            } else {
                if (subjectRes != null)
                    iToastRes(activity, R.string.thank_you_for_giving_us_feedback)
                else
                    iToast(activity, "${getString(R.string.thank_you_for_giving_us_feedback)}\n${getString(R.string.our_team_will_be_in_touch_within_1_2_business_days)}")
            }

            // Drops the subscription made in onCreate, since a sent form no longer needs picker
            // results.
            contextRef?.get()?.unregisterEventBus()

            return true
        }
    }

    override fun validateForm(view: View): Boolean {
        val tvContent = view.findViewById<View>(R.id.maoni_content) as? TextView

        // CJK text carries more per character, so 20 is enough there, while other text needs 50.
        // For example, 30 CJK characters pass but 30 Latin characters fail.
        var minLength = if (tvContent?.getTrimmedText()?.containsCjk() == true) 20 else 50

        // Checks run in order: email, comment length, then claim fields. The first failure returns
        // false and later checks are skipped.
        if (emailField?.getTrimmedText()?.let { !it.isValidEmail() } == true) {
            emailField!!.showViewErrorRes(R.string.please_enter_a_valid_email_address)

            if (tvContent != null)
                tvContent.hideViewKeyboard()

            return false
        } else if (!support.noMinCharacters && subjectRes != R.string.we_dont_support_printing_this_size_yet_etc &&
            tvContent?.getTrimmedText()?.let { it.length < minLength } == true
        ) {
            // This length rule is skipped for support types with noMinCharacters and for the
            // printing-size subject.
            tvContent?.showViewErrorMessage(
                "${getString(R.string.please_be_as_specific_as_possible)}\n" +
                        getString(R.string.at_least_d_characters, minLength)
            )

            contextRef?.get()?.let { context ->
                context.getActivity()?.let { activity ->
                    tvContent?.let { activity.hideKeyboard(it) }
                }
            }

            // Dropping focus together with the keyboard leaves the error message readable.
            tvContent?.clearFocus()

            return false
        } else if (support == Support.COPYRIGHT) {
            if (claimCountry == null) {
                countrySpinner!!.showViewToast(R.string.select_an_option)
                return false
            } else if (infringementSpinner!!.selectedItemPosition == 0) {
                infringementSpinner!!.showViewToast(R.string.select_an_option)
                return false
            } else if (!validClaimBox!!.isChecked) {
                // Remembered here so the next successful send reports that an invalid claim was
                // tried.
                attemptedInvalidClaim = true
                iToastRes(activity, R.string.only_the_owner_or_representative_can_make_a_claim_for_infringement)
                return false
            }
        }

        return true
    }

    override fun onCreate(view: View, savedInstanceState: Bundle?) {
        contextRef = WeakReference(view.context)

        val tvContent = view.findViewById<EditText>(R.id.maoni_content)

        // For guests the email field stays unbound. Validation then skips it, and the send falls
        // back to defaultEmail or the stored email.
        if (!isNotLoggedIn) {
            (view.findViewById<View>(R.id.tilEmail) as? TextInputLayout)?.hint = emailHint

            emailField = view.findViewById<View>(R.id.etEmail) as? EditText

            if (defaultEmail != null)
                emailField?.setText(defaultEmail)

            emailField?.addOnTextChangedListener { _, _, _, _ ->
                emailField?.clearViewError()
            }
        }

        if (support == Support.COPYRIGHT) {
            // The free comment is optional in claim mode, since claim notes take its place.
            tvContent.minLines = 0

            view.findViewById<TextInputLayout>(R.id.tilClaimNotes).hint = claimNotesHint
            view.findViewById<TextView>(R.id.tvCountry).text = claimCountryLabel
            view.findViewById<TextView>(R.id.tvType).text = claimTypeLabel

            claimNotesField = view.findViewById(R.id.etClaimNotes)

            countrySpinner = view.findViewById(R.id.sClaimCountry)

            infringementSpinner = view.findViewById<Spinner>(R.id.sInfringementType).apply {
                adapter = ArrayAdapter<String>(view.context, R.layout.item_spinner, infringementTypes).apply {
                    setDropDownViewResource(R.layout.item_spinner_dropdown)
                }
            }

            validClaimBox = view.findViewById<CheckBox>(R.id.cbValidClaim).apply {
                text = validClaimText
            }

            // Needed so onEventMainThread gets the country chosen in the picker dialog.
            registerEventBus(this@MaoniHandler)

            // With a known code the spinner holds the placeholder, the user's own country and a
            // third entry. onItemSelected maps these positions 0, 1 and 2 to picker, own country
            // and global.
            val countryCode = getCountryCode()
            if (countryCode != null) {
                activity.fetchCountry(countryCode) { country ->
                    countrySpinner?.adapter = ArrayAdapter<String>(activity, R.layout.item_spinner, arrayOf(
                        countryNames[0],
                        country.name,
                        countryNames[2]
                    )).apply {
                        setDropDownViewResource(R.layout.item_spinner_dropdown)
                    }
                }
            } else {
                countrySpinner?.adapter = ArrayAdapter<String>(view.context, R.layout.item_spinner, countryNames).apply {
                    setDropDownViewResource(R.layout.item_spinner_dropdown)
                }
            }

            // The touch listener fires before the selection callback, which lets onItemSelected
            // react only to user choices.
            countrySpinner!!.setOnTouchListener(this)
            countrySpinner!!.onItemSelectedListener = this
        } else {
            tvContent.addAfterTextChangedListener { tvContent.clearViewError() }

            // When the comment is not auto-focused, the keyboard is raised here, 100 ms after
            // layout, so the view is attached first.
            if (!autoFocusComment)
                tvContent.onLaidOut {
                    runAfterDelay(100L) {
                        contextRef?.get()?.let { context ->
                            context.getActivity()?.let { activity ->
                                activity.showKeyboard(tvContent)
                            }
                        }
                    }
                }

            projectConsentBox = (view.findViewById<View>(R.id.cbProjectConsent) as? CheckBox)?.apply {
                text = projectConsentText
            }

            // Checked by default unless the activity reports project consent as forbidden.
            projectConsentBox?.isChecked = !activity.isProjectConsentForbidden
        }

        // Testing
        feedback.button.submit.set(view.findViewById(R.id.maoni_fab))
        // Exposes the bound views to test hooks. Views not bound in the current mode are passed as
        // null.
        feedback.button.screenshot.set(view.findViewById(R.id.maoni_screenshot))
        feedback.checkBox.includeScreenshot.set(view.findViewById(R.id.maoni_include_screenshot))
        feedback.textField.comment.set(tvContent)
        feedback.textField.email.set(emailField)
        feedback.checkBox.projectConsent.set(projectConsentBox)
        feedback.textField.claimNotes.set(claimNotesField)
        feedback.checkBox.claimAsOwnerOrRepresentative.set(validClaimBox)
        feedback.dropDown.countryClaimedIssue.set(countrySpinner)
        feedback.dropDown.typeOfIssue.set(infringementSpinner)
    }

    override fun onDismiss() {
        // Undoes the event-bus registration in case the form closes without sending.
        contextRef?.get()?.unregisterEventBus()
    }

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdCountrySelected" -> {
                val country = event.data as Country
                claimCountry = country.code
                contextRef?.get()?.let { context ->
                    countrySpinner!!.adapter = ArrayAdapter<String>(context, R.layout.item_spinner, arrayOf(
                        getString(R.string.select_an_option),
                        country.name,
                        getString(R.string.global)
                    )).apply {
                        setDropDownViewResource(R.layout.item_spinner_dropdown)
                    }

                    countrySpinner!!.setSelection(1)
                }
            }
        }
    }

    fun showCountryPicker() {
        // Cleared first, so validation fails if the picker is closed without a choice.
        claimCountry = null

        (contextRef?.get()?.getActivity() as? FragmentActivity)?.let { activity ->
            val screen = DialogScreen.COUNTRY_PICKER
            val fragment = screen.create()
            val tag = toDialogTag(screen.name)
            // The tag check stops a second picker from stacking on one already shown.
            if (activity.supportFragmentManager.findFragmentByTag(tag) == null) {
                try {
                    fragment.show(activity.supportFragmentManager, tag)
                } catch (e: IllegalStateException) {
                    // show can throw IllegalStateException once the activity state is saved. It is
                    // logged, and no dialog appears.
                    log(6, e)
                }
            }
        }
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        if (spinnerTouched) {
            when (position) {
                0 -> showCountryPicker()
                1 -> {
                    // Own country is resolved again only when nothing or global was chosen. An
                    // existing code is kept. With no known code, the picker opens instead.
                    if (claimCountry == null || claimCountry == "GLOBAL") {
                        val countryCode = getCountryCode()
                        if (countryCode != null) {
                            claimCountry = countryCode

                            contextRef?.get()?.fetchCountry(countryCode) { country ->
                                countrySpinner!!.adapter = ArrayAdapter<String>(parent.context, R.layout.item_spinner, arrayOf(
                                    getString(R.string.select_an_option),
                                    country.name,
                                    getString(R.string.global)
                                )).apply {
                                    setDropDownViewResource(R.layout.item_spinner_dropdown)
                                }

                                countrySpinner!!.setSelection(1)
                            }
                        } else {
                            showCountryPicker()
                        }
                    }
                }
                // Position 2 marks the claim as worldwide, with no lookup.
                2 -> claimCountry = "GLOBAL"
            }
        }

        // Cleared on every call so that later selections made in code are not taken for touches.
        spinnerTouched = false
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        spinnerTouched = true
        // performClick keeps accessibility click handling. Returning false lets the spinner still
        // process the touch and open.
        v?.performClick()
        return false
    }

    override fun onNothingSelected(parent: AdapterView<*>) { }
}
