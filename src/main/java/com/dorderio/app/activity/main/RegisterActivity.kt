/*
 * Runs the registration screen: it checks the name, email and password fields, posts the form to
 * "business/users" and routes the reply to a sign-in, a retry or an error display. The class joins
 * SignInActivity with the Registration interface. Where both declare a member, it either picks one
 * side explicitly or calls both in turn, as saving state and event delivery do. onRestoreState
 * binds the widgets into the `register` holders, prefills the email and sets visibility by
 * isCautious. In isCautious mode, Google and Facebook sign-ins are sent to SocialRegisterActivity
 * along with the consent and locale choices; otherwise the locale is fetched and the account signs
 * in directly.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.callbacks2.Analytics
import app.dialogs.ServerUrls
import app.display.ResourceHelper
import app.core.logError
import app.core.logException
import app.network.NetworkResult
import app.display.localised
import com.dorderio.app.utilities.ViewUtils
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.SignInActivity
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.clearSession
import com.dorderio.app.utilities.clearSessionData
import com.dorderio.app.utilities.currentLocale
import com.dorderio.app.utilities.isCautious
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.processLoginInfo
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.test.register
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setFocusableAndClearFocus
import com.dorderio.core.util.trimmedText
import com.dorderio.invitations.R
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.android.synthetic.main.activity_register.*
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class RegisterActivity : SignInActivity(), Registration {

    override fun proceedToSignUp(languageCode: String, countryCode: String, cbTermsChecked: Boolean) {
        signInCancelled = true
        val nameEditText = etName
        val emailEditText = etEmail
        val passwordEditText = etPassword
        var hasInvalid = false

        // Errors from the previous attempt are cleared first, so a field that is now valid does
        // not keep its old message.
        val editTexts = arrayOf<TextView>(nameEditText, emailEditText, passwordEditText)
        editTexts.forEach { v ->
            ViewUtils.clearError(v)
        }
        val trimmedName = nameEditText.trimmedText
        val trimmedEmail = emailEditText.trimmedText
        val trimmedPassword = passwordEditText.trimmedText

        // All three checks run before anything stops, so every invalid field shows its own error
        // at once.
        if (trimmedName.isEmpty()) {
            ViewUtils.showError(nameEditText, R.string.please_enter_a_name)
            hasInvalid = true
        }
        val domain = trimmedEmail.substringAfterLast('@')
        if (!isValidEmail(trimmedEmail)) {
            ViewUtils.showError(emailEditText, R.string.please_enter_a_valid_email_address)
            hasInvalid = true
        } else Dorderio.emailBlacklist?.let {
            if (domain in it) {
                Analytics.logEvent("blacklisted_provider", mapOf("provider" to domain))
                ViewUtils.showError(emailEditText, R.string.please_enter_a_valid_email_address)
                hasInvalid = true
            }
        }

        // The length is counted on the trimmed text, so surrounding spaces do not count: " abc1234
        // " trims to 7 characters and fails.
        if (trimmedPassword.length < 8) {
            ViewUtils.showErrorText(
                passwordEditText,
                ResourceHelper.getStringWithArgs(R.string.at_least_d_characters, 8).localised(currentLocale)
            )
            hasInvalid = true
        }

        if (!hasInvalid) {
            setProgressVisibility(View.VISIBLE)
            // The name is split at the first space: "Ana Maria Lopez" gives "Ana" and "Maria
            // Lopez", and "Ana" alone gives a null lastName. A double space leaves a leading space
            // in lastName.
            val firstName = trimmedName.substringBefore(' ')
            val lastName = if (' ' in trimmedName) trimmedName.substringAfter(' ') else null
            sendSignInRequest(
                firstName = firstName,
                lastName = lastName,
                email = trimmedEmail,
                password = trimmedPassword,
                language = languageCode,
                countryCode = countryCode,
                optIn = cbTermsChecked,
            ) { body ->
                savePreSignInLocale(languageCode, countryCode)
                // These tags are read when the callback runs, not taken from the languageCode and
                // countryCode arguments; they are the values handed on to processLoginInfo.
                val lang = languageField.tag.toString()
                val country = countryField.tag.toString()
                // readBodyOnFailure keeps the error body, so registerWithResult can read its
                // "message" on 4xx replies.
                FirestarterK<JSONObject>(
                    this@RegisterActivity,
                    "business/users",
                    body,
                    ServerUrls.baseUrl,
                    guest = true,
                    readBodyOnFailure = true,
                    skipSignInWait = true,
                ) {
                    registerWithResult(it, trimmedEmail, trimmedPassword, firstName, lang, country)
                }
            }
        }
    }

    /**
     * Handles the registration reply in three ways: stored login on success, email sign-in on
     * 409/401, or an error display.
     */
    private fun registerWithResult(
        r: NetworkResult<JSONObject>,
        trimmedEmail: String,
        trimmedPassword: String,
        firstName: String?,
        languageCode: String,
        region: String,
    ) {
        val context = applicationContext
        // Only a non-null result with status 200 or 201 counts as success; a 204, or a 200 with no
        // body, falls through to the failure handling below.
        r.result?.takeIf { r.status in 200..201 }?.let { success ->
            doAsyncLogged {
                try {
                    processLoginInfo(
                        context,
                        success,
                        passwordIfRegister = trimmedPassword,
                        asBusiness = true,
                        emailVerified = true,
                        languageCode = languageCode,
                        region = region
                    )
                    uiThread { it.onSignInSucceeded("email", true) }
                } catch (e: Throwable) {
                    logException(6, e)
                    logError(Exception("Failed to parse response from registration: ${r.status} - ${r.result}"))
                    // Clears any session data stored partway before the exception, then shows the
                    // error.
                    context.clearSessionData()
                    uiThread {
                        it.showSignInError(
                            "email", "android_error", trimmedEmail, true,
                            throwable = e
                        )
                    }
                }
            }
            // Keeps the success path from also running the failure handling below.
            return
        }
        // The flag is set only once, on the first status from 400 through 500, with 500 included.
        if (GoogleAuthentication.serverErrorSeen == false && r.status in 400..500) {
            GoogleAuthentication.serverErrorSeen = true
        }
        // The progress indicator is hidden on every non-success path before the cases branch.
        setProgressVisibility(View.GONE)
        if (r.status == 409 || r.status == 401) {
            // optString gives "" for a missing key, so message is null only when the whole result
            // is null; both cases lead to the sign-in attempt.
            val message = r.result?.optString("message")
            // Unless the account is being deleted, try signing in with the entered credentials instead
            if (message == null || !message.contains("delet", ignoreCase = true)) {
                // A 404 at sign-in reports an inconsistent server state and shows the contact
                // dialog. Wrong credentials instead offer the existing-email registration flow.
                signInWithEmail(
                    trimmedEmail, trimmedPassword,
                    onUserDoesNotExist = {
                        onSignInFailed("email", true)
                        logError(Exception("Email login 404 after register 409 after login 404"))
                        showContactErrorDialog("email_sign_in_404_after_register_409")
                    },
                    onWrongCredentials = {
                        showRegisterWithExistingEmail("email", trimmedEmail)
                    }
                )
                return
            }
        }
        // Only this exact message is shown on the email field; every other failure goes to the
        // generic handler marked as a registration.
        if (r.status == 400 && r.result?.optString("message") == "Not a valid email") {
            onSignInFailed("email", true)
            ViewUtils.showError(etEmail, R.string.please_enter_a_valid_email_address)
        } else
            showSignInFailure("email", r.result, r.status, trimmedEmail, isRegistration = true)
    }

    /////////////////////////////////////////////////
    // region LIFECYCLE
    /////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setTitle(R.string.register)
    }

    /**
     * Registration's view setup runs after the SignInActivity restore, and the widgets are bound
     * into the `register` holders after both.
     */
    override fun onRestoreState(savedInstanceState: Bundle?) {
        super.onRestoreState(savedInstanceState)

        super<Registration>.onCreateView(savedInstanceState)

        register.button.signInGoogle.set(googleButton)
        register.button.signInFacebook.set(secondaryButton)
        register.button.register.set(bRegister)

        register.checkBox.emailNotifications.set(emailConsentCheckBox)
        register.checkBox.terms.set(termsCheckBox)
        register.checkBox.privacy.set(privacyCheckBox)

        register.textField.email.set(etEmail)
        register.textField.password.set(etPassword)
        register.textField.name.set(etName)
        register.textField.language.set(languageField)
        register.textField.country.set(countryField)

        // A non-null itemName is prefilled as the email.
        itemName?.let {
            etEmail.setText(it)
        }

        // This runs only on a fresh start, not on a restore. Focus goes to etName when itemName
        // filled the email and to etEmail otherwise, with the keyboard shown 100 ms after layout.
        if (savedInstanceState == null) {
            (if (!itemName.isNullOrEmpty()) etName else etEmail).onLaidOut {
                runAfterDelay(100L) {
                    showKeyboard(this)
                }
            }
        }

        // The terms and privacy rows stay hidden unless isCautious holds and a password is already
        // present.
        etPassword.apply {
            if (trimmedText.isEmpty() || !isCautious()) {
                backView.visibility = View.GONE
                signInView.visibility = View.GONE
            }
        }

        if (isDorderioFlavor()) {
            bExplore.visibility = View.VISIBLE
            bExplore.setOnClickListener {
                startActivity(android.content.Intent(this, GuestActivity::class.java))
            }
        }

        if (isCautious()) {
            tvDisclaimer.visibility = View.GONE
            if (bExplore.visibility != View.VISIBLE)
                // INVISIBLE keeps the button's layout space, unlike GONE.
                bExplore.visibility = View.INVISIBLE

            // The first non-empty password text shows the consent checkbox and both rows. Nothing
            // here hides them again when the text is cleared.
            etPassword.addOnTextChangedListener { s, _, _, _ ->
                if (s.isNotEmpty()) {
                    emailConsentCheckBox.visibility = View.VISIBLE
                    backView.visibility = View.VISIBLE
                    signInView.visibility = View.VISIBLE
                }
            }
        }

        // The IME action on the password field opens the country picker instead of submitting.
        etPassword.onImeAction { showScreen(DialogScreen.COUNTRY_PICKER) }
    }

    /**
     * Returns true only when the parent handled the back action. With no fragment on the back
     * stack, it hides the progress indicator and clears the session unless in offline mode.
     */
    override fun handleScreenBack(): Boolean {
        if (super.handleScreenBack())
            return true
        else if (supportFragmentManager.backStackEntryCount <= 0) {
            setProgressVisibility(View.GONE)
            if (!isOfflineMode())
                clearSession(false)
        }

        return false
    }

    /**
     * Both parents write into the same Bundle, Registration first.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super<Registration>.onSaveInstanceState(outState)
        super<SignInActivity>.onSaveInstanceState(outState)
    }

    override fun finish() {
        // Debug mode and its pending action are reset whenever this screen finishes while debug is
        // on.
        if (Dorderio.debugEnabled) {
            Dorderio.debugEnabled = false
            Dorderio.activityAction = null
        }

        super.finish()
    }
    // endregion

    /////////////////////////////////////////////////
    // region EVENTS
    /////////////////////////////////////////////////

    override fun onEventMainThread(event: Event) {
        // Each event is delivered to both parents in turn.
        super<Registration>.onEventMainThread(event)
        super<SignInActivity>.onEventMainThread(event)
    }
    // endregion

    /////////////////////////////////////////////////
    // region HELPER FUNCTIONS
    /////////////////////////////////////////////////

    override fun handleFacebookAccountSignIn(
        token: AccessToken,
        email: String?,
        firstName: String?,
        lastName: String?,
        enteredCustomEmail: Boolean
    ) {
        // In isCautious mode the Facebook result and all form choices are forwarded as extras
        // instead of signing in here.
        if (isCautious()) {
            setProgressVisibility(View.GONE)
            ViewUtils.startActivityWithPairs(
                this,
                SocialRegisterActivity::class.java,
                "FACEBOOK_TOKEN" to token,
                "EMAIL" to email,
                "ENTERED_CUSTOM_EMAIL" to enteredCustomEmail,
                "FIRST_NAME" to firstName,
                "LAST_NAME" to lastName,
                "REDIRECT_FROM_GUEST_MODE" to isLoggingIn,
                "CONSENT_EMAIL" to emailConsentCheckBox.isChecked,
                "CONSENT_TERMS" to termsCheckBox.isChecked,
                "CONSENT_PRIVACY" to privacyCheckBox.isChecked,
                "language_code" to languageField.tag.toString(),
                "country_code" to countryField.tag.toString(),
            )
        } else
            fetchLocale(email) { languageCode, countryCode ->
                signInWithFacebookToken(
                    token, email, firstName, lastName, enteredCustomEmail, false, languageCode, countryCode,
                    emailConsentCheckBox.isChecked
                )
            }
    }

    override fun handleGoogleAccountSignIn(acct: GoogleSignInAccount) {
        if (isCautious()) {
            setProgressVisibility(View.GONE)
            ViewUtils.startActivityWithPairs(
                this,
                SocialRegisterActivity::class.java,
                "GOOGLE_ACCOUNT" to acct,
                "REDIRECT_FROM_GUEST_MODE" to isLoggingIn,
                "CONSENT_EMAIL" to emailConsentCheckBox.isChecked,
                "CONSENT_TERMS" to termsCheckBox.isChecked,
                "CONSENT_PRIVACY" to privacyCheckBox.isChecked,
                "language_code" to languageField.tag.toString(),
                "country_code" to countryField.tag.toString(),
            )
        } else
            fetchLocale(acct.email!!) { languageCode, countryCode ->
                signInWithGoogleSession(acct, false, languageCode, countryCode, emailConsentCheckBox.isChecked)
            }
    }

    override val activity: SignInActivity
        get() = this

    /**
     * Locks or unlocks all five inputs together while a request is running.
     */
    override fun setSignInEnabled(focusable: Boolean) {
        etName.setFocusableAndClearFocus(focusable)
        etEmail.setFocusableAndClearFocus(focusable)
        etPassword.setFocusableAndClearFocus(focusable)
        languageField.setFocusableAndClearFocus(focusable)
        countryField.setFocusableAndClearFocus(focusable)
    }

    override val termsCheckBox: CheckBox get() = cbTerms
    override val privacyCheckBox: CheckBox get() = cbPrivacy

    override val languageField: EditText
        get() = etLanguage
    override val countryField: EditText
        get() = etCountry

    override val emailConsentCheckBox: CheckBox
        get() = cbEmailNotifications

    override val continueButton: Button get() = bRegister
    override val layoutId: Int get() = R.layout.activity_register

    /**
     * Both supertypes declare onCreateView, so this resolves to SignInActivity's version;
     * Registration's version is called explicitly from onRestoreState.
     */
    override fun onCreateView(savedInstanceState: Bundle?) = super<SignInActivity>.onCreateView(savedInstanceState)

    /**
     * Read afresh on each access, not cached.
     */
    override val isLoggedIn get() = com.dorderio.app.utilities.isLoggedIn
    override val startWithEmail = false
    override val signInFormVisible = true
    override val handlesBack = false
    /**
     * signInView maps to the privacy row and backView to the terms row; both are toggled together
     * in onRestoreState.
     */
    override val signInView: View get() = llPrivacy
    override val privacyPolicyView: TextView get() = tvPrivacy
    override val termsView: TextView get() = tvTerms
    override val backView: View get() = llTerms
}
