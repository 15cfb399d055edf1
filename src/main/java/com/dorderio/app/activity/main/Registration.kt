/*
 * Registration drives a sign-up form hosted by SignInActivity. The language and country fields act
 * as buttons that open pickers. Each field keeps its code in its tag and shows a readable name as
 * text. onCreateView sets the starting codes from saved state or from the intent locale, then
 * fills the consent texts, links and click handlers. Picker results come back through
 * onEventMainThread, and onSaveInstanceState writes the tags back under the same keys that
 * onCreateView reads.
 */
package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.dorderio.app.SignInActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.model.Language
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.fetchCountry
import com.dorderio.app.utilities.fetchLanguage
import com.dorderio.app.utilities.getIntentLocaleAndCountry
import com.dorderio.app.utilities.isCautious
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.fromJsonWithType
import com.dorderio.core.util.toUpperCaseUs
import com.dorderio.invitations.R
import app.callbacks2.AppConfig
import app.display.getDefaultPreferences
import com.dorderio.core.util.getEditor
import app.display.defaultPrefs
import com.dorderio.app.DialogScreen
import app.display.putStringSet
import app.display.formatString
import app.core.fromHtmlCompat
import com.dorderio.app.utilities.launchActivity
import org.json.JSONArray
import com.dorderio.app.utilities.isRestrictedLanguage
import com.dorderio.app.utilities.isRestrictedRegion

interface Registration {
    val signInView: View
    val backView: View
    val continueButton: Button
    val languageField: EditText
    val countryField: EditText
    val emailConsentCheckBox: CheckBox
    val termsView: TextView
    val privacyPolicyView: TextView
    val termsCheckBox: CheckBox
    val privacyCheckBox: CheckBox
    val activity: SignInActivity
    fun proceedToSignUp(languageCode: String, countryCode: String, emailConsent: Boolean)

    @SuppressLint("ClickableViewAccessibility")
    fun onCreateView(savedInstanceState: Bundle?) {
        // The listener returns true for every touch, so the EditText never takes focus or shows a
        // keyboard. Only ACTION_UP opens the picker, so one tap opens it once.
        languageField.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) activity.pickLanguage()
            true
        }
        countryField.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) activity.pickCountry()
            true
        }
        // On restore only the tags are set. The field text is not set here, and the consent boxes
        // are not recomputed.
        if (savedInstanceState != null) {
            // A key is missing when its tag was null at save time, so the tag is restored as null.
            val languageCode = savedInstanceState.getString("language_code", null)
            val countryCode = savedInstanceState.getString("country_code", null)
            languageField.tag = languageCode
            countryField.tag = countryCode
        } else {
            // Until the lookups below return, the raw codes are shown uppercased, so "en" appears
            // as "EN".
            val (languageCode, countryCode) = activity.getIntentLocaleAndCountry
            languageField.tag = languageCode
            countryField.tag = countryCode
            languageField.setText(languageCode.toUpperCaseUs())
            countryField.setText(countryCode.toUpperCaseUs())

            if (languageCode.isNotEmpty()) {
                // The supported-languages list is stored before the language name is resolved. The
                // let only guards the preference write, so fetchLanguage runs even when the
                // response is null or fails to parse.
                FirestarterK<JSONArray>(activity, "config/languages.json", baseUrl = "https://static.example/assets/") { response ->
                    response.result?.toString()?.fromJsonWithType<Set<String>>()?.let { set ->
                        getDefaultPreferences().putStringSet("prefsKeySupportedLanguages", set)
                    }

                    activity.fetchLanguage(languageCode, true) { language ->
                        languageField.tag = language.code
                        languageField.setText(language.nativeName)
                    }
                }
            }

            if (countryCode.isNotEmpty()) {
                // Only the text changes here. The tag keeps the country code taken from the
                // intent.
                activity.fetchCountry(countryCode) { country ->
                    countryField.setText(country.name)
                }
            }

            // This sets the consent defaults from the intent country. The explicit intent extras
            // below can still override them.
            updateConsentChecks(countryCode)
        }

        emailConsentCheckBox.text = formatString(R.string.s_can_contact_me_via_email_you_can_always_change_this_later, AppConfig.supportEmail)
        // fromHtmlCompat turns the formatted string into styled text, so its link can be tapped.
        termsView.text = formatString(R.string.i_accept_the_s_terms_of_service, AppConfig.termsUrl).fromHtmlCompat()
        privacyPolicyView.text = formatString(R.string.i_understand_the_s1_privacy_policy_its_super_simple_s1_check_it_out, AppConfig.privacyUrl).fromHtmlCompat()

        // A tapped link opens WebContainerActivity with the URL passed under the "text" extra.
        SelectableLinkMovementMethod.applyTo(termsView, false) { url ->
            termsView.context?.let { launchActivity(it, WebContainerActivity::class.java, arrayOf("text" to url)) }
        }
        SelectableLinkMovementMethod.applyTo(privacyPolicyView, false) { url ->
            privacyPolicyView.context?.let { launchActivity(it, WebContainerActivity::class.java, arrayOf("text" to url)) }
        }

        backView.setOnClickListener { activity.onBackPressed() }
        signInView.setOnClickListener { activity.startActivity(Intent(activity, SignInActivity::class.java)) }
        // Tapping the label text toggles its checkbox, so the user can accept from the sentence
        // itself.
        termsView.setOnClickListener { termsCheckBox.toggle() }
        privacyPolicyView.setOnClickListener { privacyCheckBox.toggle() }
        continueButton.setOnClickListener(app.ui.RegistrationSubmitClickListener(this, 1))

        // This runs after updateConsentChecks, so an explicit extra wins over the computed
        // default. The hasExtra checks leave that default in place when an extra is absent.
        if (savedInstanceState == null) {
            if (activity.intent.hasExtra("CONSENT_EMAIL"))
                emailConsentCheckBox.isChecked = activity.intent.getBooleanExtra("CONSENT_EMAIL", false)
            if (activity.intent.hasExtra("CONSENT_TERMS"))
                termsCheckBox.isChecked = activity.intent.getBooleanExtra("CONSENT_TERMS", false)
            if (activity.intent.hasExtra("CONSENT_PRIVACY"))
                privacyCheckBox.isChecked = activity.intent.getBooleanExtra("CONSENT_PRIVACY", false)
        }
    }

    // In cautious mode, consent boxes start unchecked for restricted countries or regions
    fun updateConsentChecks(countryCode: String) {
        // For example, with isCautious true and a restricted country, all three boxes are
        // unchecked. Otherwise all three are checked. This runs on every country pick, so it
        // overwrites any boxes the user changed by hand.
        val disableConsentChecks = (isCautious && (countryCode.isRestrictedLanguage || activity.isRestrictedRegion))
        emailConsentCheckBox.isChecked = !disableConsentChecks
        termsCheckBox.isChecked = !disableConsentChecks
        privacyCheckBox.isChecked = !disableConsentChecks
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdLanguageSelected" -> {
                // This is an unchecked cast, so it throws ClassCastException if the data is not a
                // Language.
                val language = event.data as Language
                languageField.tag = language.code
                languageField.setText(language.nativeName)
            }
            "cmdCountrySelected" -> {
                event.data.let { data ->
                    val country = data as Country
                    countryField.tag = country.code
                    countryField.setText(country.name)
                    // Changing the country recomputes the consent defaults.
                    updateConsentChecks(country.code)
                }
            }
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        // A null tag writes no key, and onCreateView then restores it as null.
        languageField.tag?.let { outState.putString("language_code", it.toString()) }
        countryField.tag?.let { outState.putString("country_code", it.toString()) }
    }

    fun SignInActivity.pickLanguage() = showScreen(DialogScreen.LANGUAGE_PICKER)

    fun SignInActivity.pickCountry() = showScreen(DialogScreen.COUNTRY_PICKER)

    fun savePreSignInLocale(languageCode: String, countryCode: String) {
        // commit() writes the preferences synchronously and returns only once they are stored.
        defaultPrefs().getEditor().putString("prefsKeyPreSignInLanguageCode", languageCode).putString("prefsKeyPreSignInCountryCode", countryCode).commit()
    }
}
