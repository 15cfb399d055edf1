/*
 * Runs the account flow for sign-in screens as a mixin: an activity implements SignIn and gets
 * Google, Facebook and email sign-in, the backend call and the choice of the next screen. A
 * provider result comes in through onActivityResult or the handle methods. sendSignInRequest adds
 * a push token and builds the JSON body, and the create request methods or signInWith post it.
 * Their response handlers either store the session and call onSignInSucceeded, or route the user
 * to registration, reactivation or an error dialog. After success, company and member profile
 * fetches lead to completeSignIn, which applies the theme and calls openNextScreen, while the
 * activity's progress indicator is shared state these steps turn on and off.
 */
package com.dorderio.app

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.isVisible
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.LoginActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.Registration
import com.dorderio.app.activity.main.SocialRegisterActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import app.network.NetworkResult
import com.dorderio.app.network.isSuccessStatus
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.clearSession
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.app.utilities.processLoginInfo
import com.dorderio.app.utilities.test.popup
import com.dorderio.app.utilities.test.signIn
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.runAfter
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.createAlertCompatCustom
import com.dorderio.core.util.inflate
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.showCompat
import com.dorderio.core.util.toast
import com.dorderio.invitations.R
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.firebase.messaging.FirebaseMessaging
import com.onesignal.OneSignal
import app.display.ResourceHelper
import app.core.Prefs
import app.dialogs.Hosts as ServerUrls
import okhttp3.RequestBody
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.json.JSONObject
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import com.dorderio.core.util.Timing
import com.dorderio.app.utilities.Utils
import java.util.Locale

/**
 * Returns the implementing activity through a method call.
 */
fun SignIn.getActivity() = activity

/** The user left the sign-in (back hides its progress), which cancels it. */
fun SignIn.isSignInFlowStarted() = activity.progressVisibility != View.VISIBLE

/**
 * Implemented by sign-in screens. The abstract members supply the views, flags and activity, and
 * the default methods run the flow against them, so the flags below are state that these methods
 * read and write between callbacks.
 */
interface SignIn {
    /**
     * Host for views, intents, dialogs and the progress indicator, and the context passed to the
     * network requests.
     */
    val activity: ToolbarActivity

    /**
     * Assigned in initialize only when googleSignInEnabled. onActivityResult forwards to it any
     * result that yields no Google account.
     */
    var facebookCallbackManager: CallbackManager

    /**
     * Created in initialize under the same flag. The Google button and the result codes in
     * onActivityResult start sign-in through it.
     */
    var googleAuthentication: GoogleAuthentication

    /**
     * Nullable. onCreateView attaches the Google click handler only when the view exists, and does
     * the same for secondaryButton.
     */
    val googleButton: View?

    val secondaryButton: TextView?

    val rootView: View?

    var isLoggedInChecked: Boolean
        get() = isLoggedIn
        set(value) {}

    /**
     * Checked in initialize. When true, the screen skips the form and completes sign-in at once.
     */
    val isLoggedIn: Boolean

    /**
     * Set to true on entry to onActivityResult.
     */
    var isSigningIn: Boolean

    /**
     * Reset in initialize and set by onResumeDelayed, so the email field is focused once per
     * initialize rather than on each resume.
     */
    var isSignInPending: Boolean

    /**
     * Read from the UPGRADE_FLOW intent extra in initialize.
     */
    var isUpgradeFlow: Boolean

    /**
     * Comes from the REDIRECT_FROM_GUEST_MODE extra. It hides the guest option, skips the upgrade
     * screen in openNextScreen and is passed to the screens started here.
     */
    var isRedirectFromGuestMode: Boolean

    /**
     * True when rootView is null or not visible, because the null-safe call gives null and null !=
     * true.
     */
    val isViewHidden: Boolean
        get() = rootView?.isVisible != true

    /**
     * Reset to false in initialize.
     */
    var flowPending: Boolean

    /**
     * Gates the Google and Facebook setup and result handling in initialize, onCreateView and
     * onActivityResult.
     */
    val googleSignInEnabled: Boolean

    /**
     * When true, onResumeDelayed focuses the email field and the guest option is hidden.
     */
    val startWithEmail: Boolean

    val signInFormVisible: Boolean

    /**
     * With handlesBack set, handleScreenBack consumes back while the form is hidden.
     */
    val handlesBack: Boolean

    /**
     * Offered on first launch or to a guest, but not when the screen starts with email or was
     * reached from guest mode.
     */
    val showGuestOption: Boolean
        get() = (com.dorderio.app.utilities.isFirstLaunch || com.dorderio.app.utilities.isGuest()) && !startWithEmail && !isRedirectFromGuestMode

    /**
     * Evaluated on each read. The offline check runs first, and by && short-circuit the form flag
     * is read only when online.
     */
    val canShowSignInForm: Boolean
        get() = !com.dorderio.app.utilities.isOfflineWithToast(activity) && signInFormVisible

    /** Sign-in goes on only while the form is shown and the device is online. */
    fun shouldShowOnboarding() = canShowSignInForm

    fun setSignInEnabled(enabled: Boolean)

    /**
     * Called by onEventMainThread when continue-with-email finds no email field.
     */
    fun finish()

    /**
     * Routes results from the sign-in activities. Google codes are handled here, and anything that
     * yields no Google account goes to the Facebook callback manager. Nothing happens when
     * googleSignInEnabled is false.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        isSigningIn = true

        if (googleSignInEnabled) {
            val googleAuthentication = googleAuthentication
            val activity = activity
            var account: GoogleSignInAccount? = null

            // Code 802 with RESULT_OK (-1) starts the Google sign-in again. account stays null, so
            // this result is also forwarded to Facebook below.
            if (requestCode == 802 && resultCode == -1)
                googleAuthentication.signIn(activity)
            else if (requestCode == 801) {
                // Code 801 carries the Google account. A failed task reports its exception and,
                // when that is an ApiException, its status code.
                try {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    if (task.isSuccessful && task.result != null)
                        account = task.result
                    else
                        googleAuthentication.onSignInError(activity, task.exception, (task.exception as? ApiException)?.statusCode)
                } catch (e: ApiException) {
                    // A cancelled sign in may still have left a usable account behind
                    val lastAccount = if (e.statusCode == 12502) GoogleSignIn.getLastSignedInAccount(activity.applicationContext) else null
                    // Only status 12502 tries the last signed-in account. When one is found, the
                    // exception is logged rather than shown and sign-in continues.
                    if (lastAccount != null) {
                        account = lastAccount
                        Utils.logException(5, e)
                    } else
                        googleAuthentication.onSignInError(activity, e, e.statusCode)
                } catch (e: Throwable) {
                    // Any other throwable is reported with no status code.
                    googleAuthentication.onSignInError(activity, e, null)
                }
            }

            // A found account signs in directly with null language, country and opt-in, without
            // the locale lookup or the cautious check of handleGoogleAccountSignIn.
            if (account != null) {
                // The id becomes the request's user id. Without it the flow stops here with a
                // report, hidden progress and a toast.
                if (account.id != null) {
                    signInWithGoogleSession(account, false, null, null, null)
                } else {
                    Utils.reportException(Exception("Google user ID missing"))
                    activity.setProgressVisibility(8)
                    activity.toast(ResourceHelper.string(R.string.terrible_failure) + "\n" + ResourceHelper.string(R.string.please_try_again_soon))
                }
            } else
                com.dorderio.app.utilities.forwardActivityResult(facebookCallbackManager, requestCode, resultCode, data)
        }
    }

    /**
     * Run this before onCreateView and onActivityResult use the Google and Facebook objects, which
     * exist only when googleSignInEnabled.
     */
    fun initialize() {
        isRedirectFromGuestMode = activity.intent.getBooleanExtra("REDIRECT_FROM_GUEST_MODE", false)
        isUpgradeFlow = activity.intent.getBooleanExtra("UPGRADE_FLOW", false)
        // Both pending flags start false, so onResumeDelayed focuses the email field again after
        // each initialize.
        isSignInPending = false
        flowPending = false

        if (googleSignInEnabled) {
            googleAuthentication = GoogleAuthentication()
            facebookCallbackManager = CallbackManager.Factory.create()
        }

        // An already logged-in user goes straight to completeSignIn in online mode, which opens
        // the next screen.
        if (isLoggedIn) {
            Utils.logMessage("Logged In")
            completeSignIn(false)
        }
    }

    /**
     * Wires the Google and Facebook buttons and the disclaimer text. All three are set only when
     * googleSignInEnabled, and the disclaimer is filled with the terms and privacy URLs from
     * AppConfig.
     */
    fun onCreateView() {
        if (googleSignInEnabled) {
            googleButton?.setOnClickListener {
                googleAuthentication.signIn(activity)
            }

            secondaryButton?.setOnClickListener {
                // Builds a SignInFacebookClickHandler for this screen and invokes it on each tap.
                SignInFacebookClickHandler(this)()
            }

            (activity.findViewById<View>(R.id.tvDisclaimer) as? TextView)?.let { tvDisclaimer ->
                tvDisclaimer.text = Utils.fromHtml(
                    ResourceHelper.format(
                        R.string.by_continuing_you_agree_to_the_s1_terms_of_service_and_s2_privacy_policy,
                        AppConfig.termsUrl(), AppConfig.privacyUrl()
                    )
                )
                SelectableLinkMovementMethod.apply(tvDisclaimer)
            }
        }
    }

    /**
     * Reacts to bus commands. cmdResetPassword opens the forgot-password login with an empty
     * email, but only while the activity is resumed. cmdContinueWithEmail focuses the email field
     * after 100 ms, or calls finish when the screen has none. Other commands are ignored.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdResetPassword" -> if (activity.resumed)
                openEmailSignIn("", true)
            "cmdContinueWithEmail" -> {
                val etEmail = activity.findViewById<View>(R.id.etEmail) as? EditText
                if (etEmail != null)
                    runAfter(100L) { etEmail.requestFocus() }
                else
                    finish()
            }
        }
    }

    /**
     * Focuses the email field 500 ms later, once per initialize, and only for email-first screens
     * that are not finishing.
     */
    fun onResumeDelayed() {
        if (startWithEmail && !isSignInPending && !activity.isFinishing) {
            isSignInPending = true
            runAfter(500L) {
                (activity.findViewById<View>(R.id.etEmail) as? EditText)?.requestFocus()
            }
        }
    }

    /**
     * Returns true, consuming back, only when the fragment back stack is empty, handlesBack is set
     * and the form is hidden. Otherwise an empty stack hides the progress and returns false, while
     * fragments on the stack return false and leave progress alone.
     */
    fun handleScreenBack(): Boolean {
        if (activity.supportFragmentManager.backStackEntryCount <= 0) {
            if (handlesBack && !signInFormVisible)
                return true
            activity.setProgressVisibility(8)
        }
        return false
    }

    /**
     * In cautious mode the account goes to SocialRegisterActivity for registration. Otherwise the
     * locale is looked up from the account email and the login request is sent with it.
     */
    fun handleGoogleAccountSignIn(googleAccount: GoogleSignInAccount) {
        if (com.dorderio.app.utilities.isCautious()) {
            activity.setProgressVisibility(8)
            activity.startActivity<SocialRegisterActivity>(
                "GOOGLE_ACCOUNT" to googleAccount,
                "REDIRECT_FROM_GUEST_MODE" to isRedirectFromGuestMode
            )
        } else
            fetchLocale(googleAccount.email!!) { language, countryCode ->
                signInWithGoogleSession(googleAccount, false, language, countryCode, null)
            }
    }

    /**
     * Same split as for Google. Cautious mode hands the token, names and email to
     * SocialRegisterActivity. Otherwise fetchLocale picks language and country, and the token
     * login starts as a first try without reactivation.
     */
    fun handleFacebookAccountSignIn(token: AccessToken, email: String?, firstName: String?, lastName: String?, enteredCustomEmail: Boolean) {
        if (com.dorderio.app.utilities.isCautious()) {
            activity.setProgressVisibility(8)
            activity.startActivity<SocialRegisterActivity>(
                "FACEBOOK_TOKEN" to token,
                "EMAIL" to email,
                "ENTERED_CUSTOM_EMAIL" to enteredCustomEmail,
                "FIRST_NAME" to firstName,
                "LAST_NAME" to lastName,
                "REDIRECT_FROM_GUEST_MODE" to isRedirectFromGuestMode
            )
        } else
            fetchLocale(email) { language, countryCode ->
                signInWithFacebookToken(token, email, firstName, lastName, enteredCustomEmail, false, language, countryCode, null)
            }
    }

    /**
     * Shows progress, then builds the body from the ID token, account id and names, with nulls
     * turned into empty strings here, and posts it. isReactivate is true only on the retry after a
     * 423 answer, and on a Registration screen the request registers instead of logging in.
     */
    fun signInWithGoogleSession(account: GoogleSignInAccount, isReactivate: Boolean, language: String?, countryCode: String?, optIn: Boolean?) {
        activity.setProgressVisibility(0)

        sendSignInRequest(
            account.idToken,
            account.id,
            "google",
            account.givenName.orEmpty(),
            account.familyName.orEmpty(),
            account.email.orEmpty(),
            language = language,
            countryCode = countryCode,
            optIn = optIn
        ) { requestBody ->
            createGoogleSignInRequest(requestBody, account, isReactivate, language, countryCode, optIn, activity is Registration)
        }
    }

    private fun createGoogleSignInRequest(
        requestBody: RequestBody,
        account: GoogleSignInAccount,
        isReactivate: Boolean,
        language: String?,
        countryCode: String?,
        optIn: Boolean?,
        isCreateSession: Boolean
    ): FirestarterK<JSONObject> {
        // With isCreateSession the request posts to "business/users" as a registration. Otherwise
        // it uses the login path, adding reactivate_account=true when isReactivate. The social
        // registration screen passes isCreateSession = true.
        return FirestarterK<JSONObject>(
            activity,
            if (isCreateSession)
                "business/users"
            else if (isReactivate)
                "business/users/login?reactivate_account=true"
            else
                "business/users/login",
            requestBody,
            ServerUrls.apiUrl(),
            true,
            readBodyOnFailure = true,
            skipSignInWait = isCreateSession
        ) { response ->
            onSocialSignInResponse(response, "google", isCreateSession, "userProfileKeyGoogleToken", account.idToken, account.email, language, countryCode,
                { activity.startActivity<SocialRegisterActivity>("GOOGLE_ACCOUNT" to account, "REDIRECT_FROM_GUEST_MODE" to isRedirectFromGuestMode) }
            ) { signInWithGoogleSession(account, true, language, countryCode, optIn) }
        }
    }

    /**
     * Facebook counterpart of signInWithGoogleSession. The access token and its user id identify
     * the user, names and email are sent as given (null fields are left out of the JSON), and the
     * reactivation retry repeats the call with isReactivate true.
     */
    fun signInWithFacebookToken(
        token: AccessToken, email: String?, firstName: String?, lastName: String?, enteredCustomEmail: Boolean,
        isReactivate: Boolean, language: String?, countryCode: String?, optIn: Boolean?
    ) {
        activity.setProgressVisibility(0)

        sendSignInRequest(
            token.token,
            token.userId,
            "facebook",
            firstName,
            lastName,
            email,
            language = language,
            countryCode = countryCode,
            optIn = optIn
        ) { requestBody ->
            createFacebookSignInRequest(requestBody, token, email, firstName, lastName, enteredCustomEmail, isReactivate, language, countryCode, optIn, activity is Registration)
        }
    }

    /**
     * Uses the same endpoint choice as the Google request. The register path reopens
     * SocialRegisterActivity with every value the user gave, including whether the email was typed
     * in, and the reactivate path retries the token login.
     */
    private fun createFacebookSignInRequest(
        requestBody: RequestBody,
        token: AccessToken,
        email: String?,
        firstName: String?,
        lastName: String?,
        enteredCustomEmail: Boolean,
        isReactivate: Boolean,
        language: String?,
        countryCode: String?,
        optIn: Boolean?,
        isCreateSession: Boolean
    ): FirestarterK<JSONObject> {
        return FirestarterK<JSONObject>(
            activity,
            if (isCreateSession)
                "business/users"
            else if (isReactivate)
                "business/users/login?reactivate_account=true"
            else
                "business/users/login",
            requestBody,
            ServerUrls.apiUrl(),
            true,
            readBodyOnFailure = true,
            skipSignInWait = isCreateSession
        ) { response ->
            onSocialSignInResponse(response, "facebook", isCreateSession, "userProfileKeyFacebookToken", token.token, email, language, countryCode,
                {
                    activity.startActivity<SocialRegisterActivity>("FACEBOOK_TOKEN" to token, "EMAIL" to email, "ENTERED_CUSTOM_EMAIL" to enteredCustomEmail,
                        "FIRST_NAME" to firstName, "LAST_NAME" to lastName, "REDIRECT_FROM_GUEST_MODE" to isRedirectFromGuestMode)
                }
            ) { signInWithFacebookToken(token, email, firstName, lastName, enteredCustomEmail, true, language, countryCode, optIn) }
        }
    }

    /**
     * The backend's answer to a Google or Facebook sign-in: a session is stored with the provider's
     * token, an unknown account goes on to [register], and a deactivated one is asked to [reactivate].
     */
    private fun onSocialSignInResponse(
        response: NetworkResult<JSONObject>, flow: String, isCreateSession: Boolean, tokenKey: String, token: String?, email: String?,
        language: String?, countryCode: String?, register: () -> Unit, reactivate: () -> Unit
    ) {
        when {
            isSuccessStatus(response.status) -> {
                // The provider token is stored under tokenKey before the login data is processed.
                // lastSocialToken later reads it for contactSupport.
                Prefs.putString(Prefs.prefs(), tokenKey, token)
                processLoginInfo(activity, response.result, "", false, true, language, countryCode)
                onSignInSucceeded(flow, isCreateSession)
            }
            // 404 and 423 lead to registration or reactivation only on login. During registration
            // they fall through to showSignInFailure.
            response.status == 404 && !isCreateSession -> {
                activity.setProgressVisibility(8)
                register()
            }
            // Answering No records a failed sign-in and hides progress. Answering Yes reruns the
            // provider's login with reactivation.
            response.status == 423 && !isCreateSession -> activity.alertCompat(R.string.reactivate_account_q, R.string.your_account_is_currently_deactivated_reactivate_now_q) {
                positiveButton(R.string.yes) { reactivate() }
                negativeButton(R.string.no) {
                    onSignInFailed(flow, false)
                    activity.setProgressVisibility(8)
                }
            }.showAlertWithButtonDescriptions()
            else -> showSignInFailure(flow, response.result, response.status, email, isCreateSession)
        }
    }

    /**
     * Strips an environment suffix, switches server when one is given, validates the address,
     * refreshes config and checks the provider blacklist, then posts the login. For an invalid
     * address, onRejectedEmail falls back to onWrongCredentials.
     */
    fun signInWithEmail(
        emailWithSuffix: String,
        password: String,
        language: String? = null,
        countryCode: String? = null,
        onRejectedEmail: ((String) -> Unit)? = null,
        onUserDoesNotExist: (String) -> Unit,
        onWrongCredentials: (String) -> Unit
    ) {
        // Push consent is granted before the request, as completeSignIn also does.
        OneSignal.provideUserConsent(true)
        Analytics.logSimpleEvent("Sign in with Email")
        ResourceHelper.hideKeyboard(activity)

        var email = emailWithSuffix
        var environment: String?

        // A suffix on the address picks the server environment to sign in to
        if (emailWithSuffix.contains("@env@")) {
            environment = email.substringAfter("@env@")
            email = email.substringBefore("@env@")
            // A host that already contains -app gets .example only when it is missing. A host with
            // both parts is kept as is.
            if (!environment.contains("-app"))
                environment += "-app.example"
            else if (!environment.contains(".example"))
                environment += ".example"
            if (!environment.endsWith('/'))
                environment += '/'
            if (!Utils.hasScheme(environment))
                environment = "http://$environment"
        } else if (email.endsWith("@dev")) {
            email = email.removeSuffix("@dev")
            environment = "https://dev.example/"
        } else if (email.endsWith("@qa")) {
            email = email.removeSuffix("@qa")
            environment = "https://qa.example/"
        } else if (!email.endsWith("@build") && !email.endsWith("@stage")) {
            // @live switches servers only outside production. On production it stays in the email
            // and no environment is set.
            if (!ServerUrls.isProduction && email.endsWith("@live")) {
                email = email.removeSuffix("@live")
                environment = "https://app.example/"
            } else
                environment = null
        } else {
            email = email.removeSuffix("@build").removeSuffix("@stage")
            environment = "https://build.example/"
        }

        // The override is saved, the environment switched and the cache cleared before any
        // request, so the login goes to the chosen server. This happens even if the address then
        // fails validation.
        if (environment != null) {
            Prefs.putString(Prefs.prefs(), "prefsKeyEnvironmentOverride", environment)
            com.dorderio.app.utilities.switchEnvironment(activity, true, environment)
            Cache.clear(false)
        }

        // An empty or invalid address after stripping is reported with the original input, suffix
        // included.
        if (email.isNotEmpty() && com.dorderio.app.utilities.isValidEmail(email)) {
            ensureConfigUpdated(email = email, onRejectedEmail = onRejectedEmail) {
                // The plain password goes into sendSignInRequest, which digests it for the body.
                // signInWith also receives the digest, for processJsonResponse.
                sendSignInRequest(email = email, password = password, language = language, countryCode = countryCode) { requestBody ->
                    signInWith(requestBody, email, language, countryCode, false, onRejectedEmail, onUserDoesNotExist, onWrongCredentials, Utils.digest(password))
                }
            }
        } else
            (onRejectedEmail ?: onWrongCredentials)(emailWithSuffix)
    }

    /**
     * Posts the email login. On success processJsonResponse gets the password digest. 404 calls
     * onUserDoesNotExist, 401 calls onWrongCredentials, and any other failure goes to
     * showSignInFailure.
     */
    private fun signInWith(
        requestBody: RequestBody,
        email: String,
        language: String?,
        countryCode: String?,
        isReactivate: Boolean,
        onRejectedEmail: ((String) -> Unit)?,
        onUserDoesNotExist: (String) -> Unit,
        onWrongCredentials: (String) -> Unit,
        password: String
    ): FirestarterK<JSONObject> {
        return FirestarterK<JSONObject>(
            activity,
            if (isReactivate) "business/users/login?reactivate_account=true" else "business/users/login",
            requestBody,
            ServerUrls.apiUrl(),
            true,
            readBodyOnFailure = true
        ) { response ->
            when {
                isSuccessStatus(response.status) -> {
                    activity.processJsonResponse(response.result, password, fromSignIn = true)
                    onSignInSucceeded("email", false)
                }
                response.status == 404 -> onUserDoesNotExist(email)
                response.status == 401 -> onWrongCredentials(email)
                else -> showSignInFailure("email", response.result, response.status, email)
            }
        }
    }

    /**
     * Waits for the Firebase messaging token so it can be sent with the login. The listener runs
     * once the task completes, successful or not, so sign-in still goes ahead without a push
     * token. JSONObject.put with a null value removes the key, so unset fields are left out of the
     * body.
     */
    fun sendSignInRequest(
        token: String? = null,
        userId: String? = null,
        provider: String? = null,
        firstName: String? = null,
        lastName: String? = null,
        email: String? = null,
        password: String? = null,
        passwordDigest: String? = password?.let { Utils.digest(it) } ?: password,
        language: String? = null,
        countryCode: String? = null,
        optIn: Boolean? = null,
        callback: (RequestBody) -> Unit
    ) {
        // first_auth only adds an analytics event here.
        if (Prefs.getBoolean(Prefs.prefs(), "first_auth"))
            Analytics.logSimpleEvent("First auth attempt")

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val request = JSONObject()
                .put("provider", provider)
                .put("token", token)
                .put("id", userId)
                .put("first_name", firstName)
                .put("last_name", lastName)
                .put("email", email)
                .put("password", passwordDigest)
                .put("language", language)
                .put("country", countryCode)
                .put("opt_in", optIn)
            if (task.isSuccessful)
                request.put("push_token", task.result)
            // The body is created with no media type.
            callback(RequestBody.create(null, request.toString()))
        }
    }

    /**
     * Runs proceed after making sure config is fresh. Within configUpdateInterval of the last
     * update it goes on at once; otherwise it shows progress, updates config and continues in the
     * update callback. The default proceed completes sign-in with the given offline flag.
     */
    fun ensureConfigUpdated(
        offline: Boolean = false,
        email: String? = null,
        onRejectedEmail: ((String) -> Unit)? = null,
        proceed: () -> Unit = { completeSignIn(offline) }
    ) {
        // Going offline as a non-guest clears the last update time before the elapsed time is
        // measured.
        if (offline && !com.dorderio.app.utilities.isGuest())
            Prefs.remove(Prefs.prefs(), "prefsKeyLastConfigUpdate")

        val sinceLastConfigUpdate = Timing.timeSince("prefsKeyLastConfigUpdate", System.currentTimeMillis())

        if (sinceLastConfigUpdate <= ServerUrls.configUpdateInterval)
            checkEmailProvider(offline, email, onRejectedEmail, proceed)
        else {
            activity.setProgressVisibility(0)
            com.dorderio.app.utilities.updateConfig(activity) {
                activity.setProgressVisibility(8)
                checkEmailProvider(offline, email, onRejectedEmail, proceed)
            }
        }
    }

    private fun checkEmailProvider(offline: Boolean, email: String?, onRejectedEmail: ((String) -> Unit)?, proceed: () -> Unit) {
        if (!offline && email != null && onRejectedEmail != null) {
            val provider = email.substringAfter('@')
            val blacklistedProviders = Dorderio.emailBlacklist
            if (blacklistedProviders != null && blacklistedProviders.contains(provider)) {
                Analytics.logEvent("blacklisted_provider", mapOf("provider" to provider))
                onRejectedEmail(email)
            } else
                proceed()
        } else
            proceed()
    }

    /**
     * Picks the language and country sent with social sign-in. The device language is kept only if
     * config/languages.json lists it as a key, including when the response has no result;
     * otherwise en_us is used. An empty country becomes the US one, and with no device language
     * the request is skipped.
     */
    fun fetchLocale(email: String?, callback: (String, String) -> Unit) {
        var (language, countryCode) = com.dorderio.app.utilities.localeOf(activity)

        if (language.isNotEmpty()) {
            activity.setProgressVisibility(0)
            FirestarterK<JSONObject>(activity, "config/languages.json", baseUrl = "https://static.example/assets/") { response ->
                activity.setProgressVisibility(8)
                val languages = response.result
                if (countryCode.isEmpty())
                    countryCode = Locale.US.country
                callback(if (languages?.has(language) == true) language else "en_us", countryCode)
            }
        } else
            callback("en_us", if (countryCode.isNotEmpty()) countryCode else Locale.US.country)
    }

    /**
     * Offline, it only records the failure and hides progress. Online, a non-success status is
     * reported with its path (registration or login) and with whether a body came back. The
     * support dialog then shows the status as reason under a could-not-connect title.
     */
    fun showSignInFailure(
        flow: String,
        result: Any? = null,
        status: Int,
        email: String?,
        isRegistration: Boolean = false,
        socialToken: String? = null,
        details: String? = null
    ) {
        if (com.dorderio.app.utilities.isOfflineWithToast(activity)) {
            onSignInFailed(flow, isRegistration)
            activity.setProgressVisibility(8)
        } else {
            if (!isSuccessStatus(status)) {
                val path = if (!isRegistration) "business/users/login" else "business/users"
                if (result == null)
                    Utils.reportException(Exception("No result for $path, status: $status"))
                else
                    Utils.reportException(Exception("Weird result for $path $status: $result"))
            }

            showSignInError(
                flow, status.toString(), email, isRegistration, socialToken,
                ResourceHelper.format(R.string.could_not_connect_to_s_servers, AppConfig.name()), details
            )
        }
    }

    /**
     * Records the failed attempt and shows the support dialog, whose contact action sends flow,
     * reason, email, social token, details and throwable. It then hides progress. onTryAgain, when
     * given, is passed to showSupportDialog.
     */
    fun showSignInError(
        flow: String,
        reason: String,
        email: String?,
        isRegistration: Boolean = false,
        socialToken: String? = null,
        title: String = ResourceHelper.string(R.string.can_not_sign_in),
        details: String? = null,
        throwable: Throwable? = null,
        onTryAgain: (() -> Unit)? = null
    ) {
        onSignInFailed(flow, isRegistration)
        com.dorderio.app.utilities.showSupportDialog(activity, reason, title, onTryAgain = onTryAgain) {
            com.dorderio.app.utilities.contactSupport(activity, flow, reason, email, isRegistration, socialToken, details, throwable)
        }
        activity.setProgressVisibility(8)
    }

    /**
     * Tells the user a registration hit an existing email. The attempt is logged as a failed
     * registration and the email is shown, and the dialog offers login, cancel or a password reset
     * through LoginActivity. Without an email, the email text and the forgot-password button are
     * hidden.
     */
    fun showRegisterWithExistingEmail(flow: String, email: String?) {
        onSignInFailed(flow, true)

        val view = inflate(activity, R.layout.dialog_register_with_existing_email)
        val tvEmail = view.findViewById<TextView>(R.id.tvEmail)
        val bLogin = view.findViewById<View>(R.id.bLogin)
        val bCancel = view.findViewById<View>(R.id.bCancel)
        val bForgotPassword = view.findViewById<View>(R.id.bForgotPassword)

        if (email != null)
            tvEmail.text = email
        else {
            tvEmail.visibility = 8
            bForgotPassword.visibility = 8
        }

        signIn.emailAlreadyExists.button.login.set(bLogin)
        popup.button.cancel.set(bCancel)
        signIn.emailAlreadyExists.button.forgotPassword.set(bForgotPassword)

        view.findViewById<TextView>(R.id.tvMessage).text =
            ResourceHelper.format(R.string.such_email_already_exists_on_s, AppConfig.name())

        val dialog = showCompat(
            activity.createAlertCompatCustom(ResourceHelper.string(R.string.existing_user_q), view, null, null)
        )

        // showCompat can give null, and then the buttons get no click handlers.
        if (dialog != null) {
            bLogin.setOnClickListener {
                dialog.dismiss()
                // A missing email opens the login with an empty address.
                openEmailSignIn(email ?: "", false)
            }
            bCancel.setOnClickListener {
                dialog.dismiss()
            }
            bForgotPassword.setOnClickListener {
                dialog.dismiss()
                openEmailSignIn(email ?: "", true)
            }
        }
    }

    fun openEmailSignIn(email: String, forgotPassword: Boolean) {
        activity.startActivity<LoginActivity>(
            "item" to email,
            "REDIRECT_FROM_GUEST_MODE" to isRedirectFromGuestMode,
            "FORGOT_PASSWORD" to forgotPassword
        )
    }

    /**
     * Logs a failed register or sign-in event for flow, tagged with the first_auth preference.
     */
    fun onSignInFailed(flow: String, isRegistration: Boolean) {
        val firstAuth = Prefs.getBoolean(Prefs.prefs(), "first_auth")
        if (isRegistration)
            Analytics.logRegister(flow, false, firstAuth)
        else
            Analytics.logSignIn(flow, false, firstAuth)
    }

    /**
     * Logs success, then picks how to continue. A registration completes at once. A business user
     * with no company chosen and the ROLE_BUSINESS role in prefsKeyRoles loads its company first,
     * and every other login goes through fetchCompanies.
     */
    fun onSignInSucceeded(flow: String, isRegistration: Boolean) {
        val firstAuth = Prefs.getBoolean(Prefs.prefs(), "first_auth")
        if (isRegistration)
            Analytics.logRegister(flow, true, firstAuth)
        else
            Analytics.logSignIn(flow, true, firstAuth)

        if (isRegistration) {
            activity.setProgressVisibility(8)
            completeSignIn(false)
            return
        }

        if (com.dorderio.app.utilities.isBusinessUser() && !com.dorderio.app.utilities.hasCompanySelected &&
            Prefs.getStringSet(Prefs.prefs(), "prefsKeyRoles").contains("ROLE_BUSINESS")
        ) {
            activity.setProgressVisibility(0)
            com.dorderio.app.utilities.fetchCompany(activity) {
                // isRegistration is false on this path, so completion runs in online mode.
                completeSignIn(isRegistration)
            }
            return
        }

        // Every other sign-in fetches the user's companies and continues with the one picked.
        activity.setProgressVisibility(0)
        com.dorderio.app.utilities.fetchCompanies(activity, FetchCompaniesCallback(this, false))
    }

    /** Continues the sign-in in the company [companyId]. */
    fun proceedAfterAuth(companyId: Int) = fetchMemberProfileAndProceed(companyId)

    /** Records the sign-in of [flow] as failed. */
    fun setFlowState(flow: String, isRegistration: Boolean) = onSignInFailed(flow, isRegistration)

    /**
     * Returns the stored social token, preferring Google's when both exist.
     */
    fun getSavedSocialToken() = lastSocialToken()

    /** Shows the sign-in error of [flow]; its try-again runs [errorCallback]. */
    fun showSignInErrorDefaults(flow: String, responseCode: String, promoteEmail: String?, newUser: Boolean = false, socialToken: String? = null,
                                errorCallback: (() -> Unit)? = null) =
        showSignInError(flow, responseCode, promoteEmail, newUser, socialToken, onTryAgain = errorCallback)

    /**
     * With companyId 1 and cached member permissions, the company is stored and sign-in completes
     * without requests. Otherwise team and profile are fetched side by side, and checkCompletion
     * acts only after both have answered.
     */
    fun fetchMemberProfileAndProceed(companyId: Int) {
        if (companyId == 1 && Cache.getMemberPermissions() != null) {
            com.dorderio.app.utilities.storeCompany(companyId, true)
            completeSignIn()
        } else {
            activity.setProgressVisibility(0)

            // Local state shared by both callbacks. errorStatus keeps the last error reported, so
            // when both requests fail the later one wins.
            var teamFetched = false
            var profileFetched = false
            var errorStatus: Int? = null

            // Proceeds once both the team and the profile requests are done
            fun checkCompletion() {
                // Runs after each answer but proceeds only once both flags are set.
                if (teamFetched && profileFetched) {
                    if (errorStatus == null) {
                        activity.setProgressVisibility(8)
                        com.dorderio.app.utilities.storeCompany(companyId, true)
                        completeSignIn()
                    } else if (com.dorderio.app.utilities.isOfflineWithToast(activity)) {
                        onSignInFailed("team", false)
                        activity.logOut()
                    } else
                        showSignInError(
                            "team", errorStatus.toString(), Prefs.getString(Prefs.prefs(), "user_email"),
                            socialToken = lastSocialToken(),
                            onTryAgain = { fetchMemberProfileAndProceed(1) }
                        )
                }
            }

            // The team callback sets errorStatus only on error.
            com.dorderio.app.utilities.fetchTeam(
                activity, companyId,
                onError = { status ->
                    errorStatus = status
                    teamFetched = true
                    checkCompletion()
                },
                onSuccess = {
                    teamFetched = true
                    checkCompletion()
                }
            )

            // A null status from the profile fetch means success, and it does not clear an error
            // left by the team request.
            com.dorderio.app.utilities.fetchProfile(activity, companyId) { status ->
                if (status != null)
                    errorStatus = status
                profileFetched = true
                checkCompletion()
            }
        }
    }

    /**
     * Google's key is checked first, so Facebook's token is returned only when no Google token is
     * stored.
     */
    private fun lastSocialToken(): String? {
        var token: String? = null
        if (Prefs.prefs().contains("userProfileKeyGoogleToken"))
            token = Prefs.getString(Prefs.prefs(), "userProfileKeyGoogleToken")
        else if (Prefs.prefs().contains("userProfileKeyFacebookToken"))
            token = Prefs.getString(Prefs.prefs(), "userProfileKeyFacebookToken")
        return token
    }

    /**
     * Final step of the sign-in paths and of offline entry. It clears any pending sign-out, sets
     * the login mode flags, applies the saved theme and opens the next screen.
     */
    fun completeSignIn(offline: Boolean = false) {
        Dorderio.pendingSignOut = false

        // Logging out takes back push consent and subscription (clearSession); signing in gives
        // them again.
        OneSignal.provideUserConsent(true)
        OneSignal.setSubscription(true)

        // Offline entry clears the session first, passing true to clearSession.
        if (offline)
            activity.clearSession(true)

        // The two flags are opposite: offline gives not_logged_in false and offline_mode true, and
        // online gives the reverse.
        Prefs.putBoolean(Prefs.prefs(), "not_logged_in", !offline)
        Prefs.putBoolean(Prefs.prefs(), "offline_mode", offline)

        var accentColor: Int? = null
        val themeSettings = com.dorderio.app.utilities.themeSettings

        // Night mode is saved and applied only when it is set and differs from the current
        // default. The accent color is applied either way, as null when there are no theme
        // settings.
        if (themeSettings != null) {
            if (themeSettings.nightMode() != null) {
                val nightMode = themeSettings.nightMode()
                if (nightMode == null || AppCompatDelegate.getDefaultNightMode() != nightMode) {
                    Prefs.putStringByRes(Prefs.prefs(), R.string.prefsKeyTheme, themeSettings.nightMode().toString())
                    AppCompatDelegate.setDefaultNightMode(themeSettings.nightMode()!!)
                }
            }
            accentColor = themeSettings.accentColor()
        }

        Config.applyAccentColor(accentColor)
        Cache.resetFormats()
        // offline becomes asGuest, so offline entry is treated as a guest for the upgrade screen.
        openNextScreen(offline)
    }

    /**
     * Chooses between the upgrade screen and the main screen and starts it as a new task.
     */
    fun openNextScreen(asGuest: Boolean = com.dorderio.app.utilities.isGuest()) {
        val intent: Intent

        // The upgrade screen is skipped after a guest-mode redirect and for premium or enterprise
        // users. Otherwise guests see it until prefsKeyShowedUpgradeToGuest is set. New users
        // (neither returning nor referred) see it when marked new or the show-on-open flag is on,
        // with no pending purchase; returning or referred users see it only when not marked new
        // and that flag is on. The flag defaults to first_auth when never stored.
        if (!isRedirectFromGuestMode && !com.dorderio.app.utilities.isPremium() && !com.dorderio.app.utilities.isEnterprise && (
                    if (asGuest)
                        !Prefs.getBoolean(Prefs.prefs(), "prefsKeyShowedUpgradeToGuest")
                    else if (!com.dorderio.app.utilities.isReturningUser && !com.dorderio.app.utilities.isReferredUser)
                        (Prefs.getBoolean(com.dorderio.app.utilities.userPrefs(), "prefsKeyNew") ||
                                Prefs.prefs().getBoolean("prefsKeyShowUpgradeScreenOnOpenApp", Prefs.getBoolean(Prefs.prefs(), "first_auth"))) &&
                                !com.dorderio.app.utilities.hasPendingPurchase
                    else
                        !Prefs.getBoolean(com.dorderio.app.utilities.userPrefs(), "prefsKeyNew") &&
                                Prefs.prefs().getBoolean("prefsKeyShowUpgradeScreenOnOpenApp", Prefs.getBoolean(Prefs.prefs(), "first_auth"))
                    )
        ) {
            // argReason tells the upgrade screen whether the user signed up or signed in, based on
            // the prefsKeyNew flag in the user prefs.
            intent = activity.intentFor<UpgradeActivity>(
                "argReason" to if (Prefs.getBoolean(com.dorderio.app.utilities.userPrefs(), "prefsKeyNew")) "Sign up" else "Sign in"
            )
        } else {
            // A valid drawer index from the extra reuses that item's intent, retargeted to
            // MainActivity; index 1 of three items picks the second. The default -1 or an
            // out-of-range index opens MainActivity plainly, and both carry argStartSession true.
            val drawerItemIndex = activity.intent.getIntExtra("extra_drawer_item", -1)
            val drawerItems = Config.sessionListeners
            val drawerItem = if (-1 < drawerItemIndex && drawerItemIndex < drawerItems.size) drawerItems[drawerItemIndex] else null

            intent = drawerItem?.intent?.setClass(activity, MainActivity::class.java)?.putExtra("argStartSession", true)
                ?: activity.intentFor<MainActivity>("argStartSession" to true)
        }

        if (isRedirectFromGuestMode)
            intent.putExtra("REDIRECT_FROM_GUEST_MODE", true)

        // FLAG_ACTIVITY_CLEAR_TASK plus FLAG_ACTIVITY_NEW_TASK make the new screen replace the
        // whole task, so back does not return to sign-in.
        intent.addFlags(32768)
        intent.addFlags(268435456)
        activity.startActivity(intent)
    }
}
