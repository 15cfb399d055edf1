/*
 * Email sign-in screen that can switch in place to a forgot-password form, reusing the email field
 * and the main button bLogin. Which form is showing is recorded by hiding bForgotPassword and
 * tilPassword. onSaveInstanceState saves that state and onCreate reads it back. handleScreenBack
 * turns the reset form back into the sign-in form. A reset request goes out through resetPassword,
 * and ForgotPasswordResponseHandler handles the reply.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorderio.app.Dorderio
import com.dorderio.app.SignInActivity
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.clearSession
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.test.signIn
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setFocusableAndClearFocus
import com.dorderio.invitations.R
import com.dorderio.app.network.FirestarterK
import app.network.NetworkResult
import okhttp3.FormBody
import kotlinx.android.synthetic.main.activity_login.*
import com.dorderio.app.utilities.clearError
import com.dorderio.app.utilities.showError

class LoginActivity : SignInActivity() {

    /**
     * Makes the cached view lookup callable from outside this class.
     */
    fun findCachedView(id: Int): View? = findCachedViewById(id)

    companion object {
        const val INITIAL_STATE = 0
        // Key used both for the saved-state flag and for the intent extra that opens the screen on
        // the reset form.
        const val FORGOT_PASSWORD = "FORGOT_PASSWORD"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.sign_in)

        // Saved state takes precedence over the intent. After recreation with the reset form open,
        // the bundle holds true and the form returns even if the extra is false; with no bundle, a
        // missing extra means false.
        val restore = savedInstanceState?.getBoolean(FORGOT_PASSWORD) ?: intent.getBooleanExtra(FORGOT_PASSWORD, false)

        if (restore)
            showForgotPasswordForm()
    }

    override val layoutId: Int
        get() = R.layout.activity_login

    override val isLoggedIn get() = com.dorderio.app.utilities.isLoggedIn
    override val startWithEmail = true
    override val signInFormVisible = true
    override val handlesBack = false

    /** Asks the backend to email a password reset link. */
    private fun resetPassword(email: String, callback: (NetworkResult<Any>) -> Unit) {
        // The email goes out as a form body with fixed submit and app fields, and the callback
        // receives the NetworkResult.
        FirestarterK(this, "resetpassword", FormBody.Builder().add("emailAddress", email).add("submit", "").add("app", "1").build(),
            guest = true, callback = callback)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        onCreateView()

        // Hands the form's views to the signIn holder. showForgotPasswordForm and handleScreenBack
        // later re-point its button entries when bLogin changes role.
        signIn.button.signIn.set(bLogin)
        signIn.button.forgotPassword.set(bForgotPassword)
        signIn.textField.email.set(etEmail)
        signIn.textField.password.set(etPassword)

        itemName?.let { email ->
            etEmail.setText(email)

            // A prefilled email is locked, and the login error callbacks re-enable it so the user
            // can correct it.
            if (email.isNotEmpty())
                etEmail.isEnabled = false

            // Focus the first field that still needs input once it is laid out
            if (savedInstanceState == null)
                (if (email.isNotEmpty()) etPassword else etEmail).onLaidOut {
                    runAfterDelay(100L) {
                        showKeyboard(this)
                    }
                }
        }

        // Goes through bLogin's current click listener, so the keyboard action follows whichever
        // form is showing.
        etPassword.onImeAction {
            bLogin.callOnClick()
        }
        etPassword.addOnTextChangedListener { _, _, _, _ ->
            etPassword.clearError()
        }

        bLogin.setOnClickListener { login() }

        bForgotPassword.setOnClickListener {
            showForgotPasswordForm()
        }
    }

    /**
     * Turns the sign-in form into the reset form by hiding the password field and the forgot
     * button and reassigning bLogin's text, listener and signIn entry. The email field is
     * re-enabled in case a prefilled address was locked. The hidden views are what
     * onSaveInstanceState and handleScreenBack read.
     */
    fun showForgotPasswordForm() {
        setTitle(R.string.forgot_password)

        etEmail.isEnabled = true
        tilPassword.visibility = View.GONE
        bForgotPassword.visibility = View.GONE
        signIn.button.resetPassword.set(bLogin)
        (bLogin.layoutParams as ViewGroup.MarginLayoutParams).topMargin = bForgotPassword.paddingBottom
        bLogin.setText(R.string.reset_password)
        bLogin.setOnClickListener { forgotPassword() }
    }

    /**
     * The order matters: the superclass gets the first chance, and fragment back-stack entries are
     * left for normal handling by returning false.
     */
    override fun handleScreenBack(): Boolean {
        if (super.handleScreenBack())
            return true

        if (supportFragmentManager.backStackEntryCount > 0)
            return false

        // Going back from the forgot password form restores the sign in form
        if (isViewHidden && tilPassword.visibility == View.GONE) {
            setTitle(R.string.sign_in)
            tilPassword.visibility = View.VISIBLE
            bForgotPassword.visibility = View.VISIBLE
            signIn.button.signIn.set(bLogin)
            (bLogin.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
            bLogin.setText(R.string.sign_in)
            bLogin.setOnClickListener { login() }

            return true
        }

        // Leaving the screen hides progress and clears the session unless the app is in offline
        // mode.
        setProgressVisibility(View.GONE)

        if (!isOfflineMode)
            clearSession(false)

        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stores true exactly when the reset form is showing.
        outState.putBoolean(FORGOT_PASSWORD, bForgotPassword.visibility != View.VISIBLE)
    }

    /**
     * Old errors are cleared first, so only the current attempt's messages stay visible. The email
     * is not checked locally, because its validation arrives through onRejectedEmail.
     */
    fun login() {
        arrayOf<TextView>(etEmail, etPassword).forEach {
            it.clearError()
        }

        when {
            // An empty password stops here. If canShowSignInForm is false, the tap does nothing.
            etPassword.getTrimmedText().isEmpty() -> etPassword.showError(R.string.please_enter_password)

            canShowSignInForm -> {
                signInWithEmail(
                    etEmail.getTrimmedText(),
                    etPassword.getTrimmedText(),
                    onRejectedEmail = { email: String ->
                        etEmail.showError(
                            if (email.isNotEmpty()) R.string.please_enter_a_valid_email_address
                            else R.string.please_enter_your_email
                        )
                        etEmail.isEnabled = true
                    },
                    onUserDoesNotExist = { _: String ->
                        etEmail.showError(R.string.email_not_found)
                        etEmail.isEnabled = true
                    },
                    onWrongCredentials = { _: String ->
                        etPassword.showError(R.string.incorrect_password)
                    }
                )
            }
        }
    }

    /**
     * Progress shown here is hidden by ForgotPasswordResponseHandler as soon as the reply arrives.
     */
    private fun forgotPassword() {
        setProgressVisibility(View.VISIBLE)
        resetPassword(etEmail.getTrimmedText(), ForgotPasswordResponseHandler(this))
    }

    /**
     * Passes the same flag to both fields so they switch together.
     */
    override fun setSignInEnabled(inProgress: Boolean) {
        etEmail.setFocusableAndClearFocus(inProgress)
        etPassword.setFocusableAndClearFocus(inProgress)
    }

    override fun onEventMainThread(event: Event) {
        if (event.command == "cmdContinueWithEmail") {
            // finish below also drops any pending sign-in data.
            finish()
        } else {
            super.onEventMainThread(event)
        }
    }

    /**
     * Pending sign-in state is cleared only when a sign-in is pending. It is cleared before
     * finishing, so every exit path through finish resets it.
     */
    override fun finish() {
        if (Dorderio.signInPending) {
            Dorderio.signInPending = false
            Dorderio.pendingSignInData = null
        }
        super.finish()
    }
}
