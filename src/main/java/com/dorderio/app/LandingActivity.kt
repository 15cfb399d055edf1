package com.dorderio.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.activity.main.RegisterActivity
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.activity.TourActivity
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.view.TextInputEditText
import com.dorderio.invitations.R
import com.facebook.CallbackManager
import org.jetbrains.anko.startActivity
import kotlin.jvm.internal.Ref

/**
 * The launcher: pages of the intro tour above the sign-in choices (Google, Facebook, continue with
 * email). A signed-in user goes straight on to the next screen; log-out comes back here.
 */
class LandingActivity : TourActivity(), SignIn {

    override val activity: ToolbarActivity
        get() = this

    override lateinit var facebookCallbackManager: CallbackManager

    override lateinit var googleAuthentication: GoogleAuthentication

    override val googleButton: View?
        get() = findViewById(R.id.bLoginGoogle)

    override val secondaryButton: TextView?
        get() = findViewById(R.id.bLoginFacebook)

    override val rootView: View?
        get() = findViewById(R.id.llSignIn)

    override val isLoggedIn: Boolean
        get() = com.dorderio.app.utilities.isLoggedIn

    override var isSigningIn = false

    override var isSignInPending = false

    override var isUpgradeFlow = false

    override var isRedirectFromGuestMode = false

    override var flowPending = false

    override val googleSignInEnabled: Boolean
        get() = googleButton != null

    // A guest sent here to sign in goes straight to the email field.
    override val startWithEmail: Boolean
        get() = isRedirectFromGuestMode

    override val signInFormVisible: Boolean
        get() = rootView?.visibility == View.VISIBLE

    override val handlesBack: Boolean
        get() = false

    override val layoutId: Int
        get() = R.layout.activity_landing

    /** Filled by autofill into the hidden password field, read when "continue with email" is tapped. */
    private val autoFillPassword = Ref.ObjectRef<String>().apply { element = "" }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super<TourActivity>.onCreateView(savedInstanceState)
        // Reads the launch extras and goes straight on when already signed in
        initialize()
        super<SignIn>.onCreateView()

        findViewById<TextInputEditText>(R.id.etPassword)!!.addOnTextChangedListener { s, _, _, _ ->
            autoFillPassword.element = s.toString()
        }
        findViewById<View>(R.id.bContinueWithEmail)!!.setOnClickListener(ContinueWithEmailListener(this, autoFillPassword))
        findViewById<View>(R.id.bExplore)!!.apply {
            visibility = if (showGuestOption) View.VISIBLE else View.GONE
            setOnClickListener { startActivity<com.dorderio.app.activity.main.GuestActivity>() }
        }
    }

    override fun loadPages() {
        repeat(3) { addPage(Screen.TOUR_INTRO) }
    }

    override fun isSkipHidden() = true

    // Next on the last page goes back to the first; back leaves the landing screen.
    override fun canFinishOnBack() = true

    override fun onResume() {
        super.onResume()
        onResumeDelayed()
    }

    override fun setSignInEnabled(enabled: Boolean) {
        listOf(googleButton, secondaryButton, findViewById(R.id.bContinueWithEmail)).forEach { it?.isEnabled = enabled }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super<TourActivity>.onActivityResult(requestCode, resultCode, data)
        super<SignIn>.onActivityResult(requestCode, resultCode, data)
    }

    override fun handleScreenBack() = super<TourActivity>.handleScreenBack() || super<SignIn>.handleScreenBack()

    /**
     * Signs in with the email and the autofilled password, if any. A known email without the right
     * password goes on to [signInSucceeded], an unknown one to [signInFailed] and a rejected one to
     * [signInCancelled].
     */
    fun signInWithEmailDefaults(
        email: String,
        language: String,
        password: String?,
        signInSucceeded: (String) -> Unit,
        signInFailed: (String) -> Unit,
        signInCancelled: (String) -> Unit
    ) = signInWithEmail(
        email, password ?: "", language.ifEmpty { null },
        onRejectedEmail = signInCancelled, onUserDoesNotExist = signInFailed, onWrongCredentials = signInSucceeded
    )

    /** The account exists: its password is asked on the email sign-in screen. */
    fun continueWithEmailSucceeded(): (String) -> Unit = { email -> openEmailSignIn(email, false) }

    /** No account with this email: registration starts with it filled in. */
    fun continueWithEmailFailed(): (String) -> Unit = { email ->
        startActivity<RegisterActivity>("item" to email, "REDIRECT_FROM_GUEST_MODE" to isRedirectFromGuestMode)
    }

    fun continueWithEmailCancelled(): (String) -> Unit = { email ->
        findViewById<TextInputEditText>(R.id.etEmail)!!.error = getString(
            if (email.isNotEmpty()) R.string.please_enter_a_valid_email_address else R.string.please_enter_your_email
        )
    }
}
