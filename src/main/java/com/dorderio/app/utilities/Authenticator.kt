/*
 * Signs the user in to social networks from any activity or fragment that implements this
 * interface. startOAuth either opens the provider's authorization URL with ACTION_VIEW or launches
 * the in-app OAUTH2 screen, and both paths record this instance's hashCode. onEventMainThread
 * reacts only to a "cmdOAuth2Authorized" event carrying that hashCode. It then shows loading and
 * calls FirestarterK, which exchanges the code directly for Instagram or fetches profile data from
 * the backend for Pinterest and LinkedIn. Results go to onAccountAuthenticated or
 * onAccountsLoaded, and failures go through hideLoading.
 */
package com.dorderio.app.utilities

import app.model.SocialAccount
import android.content.Intent
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.getNormalizedLanguage
import com.dorderio.core.util.optNonEmptyString
import com.dorderio.core.util.toLowerCaseName
import com.stripe.android.R
import app.dialogs.ServerUrls
import app.core.parseUri
import app.core.toolbarActivity
import app.display.getDefaultPreferences
import app.display.getString
import app.display.putBoolean
import app.display.putInt
import app.display.putObject
import app.display.remove
import app.callbacks2.Analytics
import app.callbacks2.UserSession
import app.callbacks2.UserSessionTypeToken
import java.util.Locale
import okhttp3.FormBody
import org.json.JSONObject

interface Authenticator {
    // The implementing activity itself, or the activity hosting the implementing fragment
    val activity4: ToolbarActivity?
        get() = this as? ToolbarActivity ?: (this as? Fragment)?.toolbarActivity

    /**
     * Defaults to activity4 and may be overridden, but the code below uses activity4 directly.
     */
    val authActivity: ToolbarActivity? get() = activity4

    /**
     * Receives View.VISIBLE once an authorization event is accepted and View.GONE only on failure;
     * on success, hiding the loader is left to the result callbacks.
     */
    fun setLoadingVisibility(visibility: Int)

    /**
     * Called with a single account for Instagram and Pinterest.
     */
    fun onAccountAuthenticated(account: SocialAccount)

    /**
     * Called only for LinkedIn, with the person's account first and then any company pages.
     */
    fun onAccountsLoaded(accounts: List<SocialAccount>)

    /**
     * Shared failure path. activity4 may be null, so showRequestError is called on a nullable
     * receiver.
     */
    private fun hideLoading() {
        setLoadingVisibility(View.GONE)
        activity4.showRequestError()
    }

    fun onEventMainThread(event: Event) {
        // startOAuth sends hashCode() as the requester, so other implementers receiving the same
        // event skip it.
        if (event.command != "cmdOAuth2Authorized" || event.number != hashCode())
            return

        // event.data must be an App; any other type throws ClassCastException here.
        val network = event.data as App
        setLoadingVisibility(View.VISIBLE)
        // Instagram swaps the authorization code for a token at api.instagram.com itself, using a
        // redirect URI built from ServerUrls.baseUrl.
        if (network == App.INSTAGRAM) {
            val clientSecret = "YOUR_INSTAGRAM_CLIENT_SECRET"
            FirestarterK<JSONObject>(
                activity4,
                "oauth/access_token",
                FormBody.Builder().apply {
                    add("client_id", App.INSTAGRAM.appKey)
                    add("client_secret", clientSecret)
                    add("grant_type", "authorization_code")
                    add("redirect_uri", "${ServerUrls.baseUrl}load/api/auth/instagram")
                    // A missing code is sent as an empty string rather than stopping the request.
                    add("code", event.string ?: "")
                }.build(),
                "https://api.instagram.com/",
                skipSignInWait = true,
                requestModifier = {},
                callback = {
                    val user = it.result?.optJSONObject("user")?.put(
                        "access_token",
                        it.result.optNonEmptyString("access_token")
                    )?.toString()?.fromJson<UserSession>(UserSessionTypeToken())

                    if (user?.fullName != null)
                        getDefaultPreferences().putBoolean("prefsKeyInstagramSignedIn", true)

                    if (isNotLoggedIn) {
                        // The response's "user" object gets the top-level access_token merged in
                        // before parsing as UserSession. A non-null fullName is treated as
                        // success, and the signed-in flag above is set whether or not
                        // isNotLoggedIn holds.
                        if (user?.fullName != null) {
                            // startOAuth clears this key before each new Instagram flow.
                            prefs.putObject("prefsKeyInstagramUser", user, UserSessionTypeToken())

                            // A missing userId becomes an empty id, and the image and token come
                            // straight from the parsed session.
                            onAccountAuthenticated(
                                SocialAccount(
                                    id = user.userId ?: "",
                                    name = user.fullName!!,
                                    imageUrl = user.imageUrl,
                                    accessToken = user.accessToken,
                                    socialNetwork = network,
                                    additionalData = clientSecret
                                )
                            )
                        } else {
                            // No fullName means the exchange gave no usable user.
                            hideLoading()
                        }
                    }
                }
            )
        } else {
            // Other networks send no code from here; the backend path is built from
            // network.toLowerCaseName(), for example "schedulepost/fetchsocialdata/" plus that
            // name.
            FirestarterK<JSONObject>(
                activity4,
                "schedulepost/fetchsocialdata/" + network.toLowerCaseName(),
                callback = {
                    if (isNotLoggedIn) {
                        // A null result means the request failed.
                        if (it.result == null) {
                            hideLoading()
                        } else when (network) {
                            // Networks other than Pinterest and LinkedIn fall through to
                            // hideLoading.
                            App.PINTEREST -> {
                                // getString throws JSONException when access_token or id is
                                // absent, whereas the optional fields below become null.
                                val token = it.result.getString("access_token")
                                val id = it.result.getString("id")
                                val imageURL = it.result.optNonEmptyString("image")
                                val username = it.result.optNonEmptyString("username")
                                val firstName = it.result.optNonEmptyString("first_name")
                                val lastName = it.result.optNonEmptyString("last_name")

                                // Display name precedence: username if present, otherwise
                                // whichever of first and last name exists, otherwise both joined,
                                // and finally the id. For example, first "Ann" with no last name
                                // gives "Ann".
                                val name = when {
                                    username != null -> username
                                    firstName == null -> lastName
                                    lastName == null -> firstName
                                    else -> firstName.joinFullName(lastName)
                                } ?: id

                                onAccountAuthenticated(
                                    SocialAccount(
                                        id = id,
                                        name = name,
                                        imageUrl = imageURL,
                                        accessToken = token,
                                        socialNetwork = App.PINTEREST
                                    )
                                )
                            }
                            App.LINKEDIN -> {
                                // access_token is an object holding token and expiresAt. The
                                // expiry is multiplied by 1000, so 1700000000 is stored as
                                // 1700000000000.
                                val personaAccessToken = it.result.getJSONObject("access_token")
                                val personaAccessTokenString = personaAccessToken.getString("token")
                                val expiry = personaAccessToken.getLong("expiresAt") * 1000

                                // Walks profile_picture.profilePicture."displayImage~".elements,
                                // preferring the second element over the first, then takes the
                                // first identifier's value. Any missing level yields null.
                                val linkedInPictureUrl = it.result.optJSONObject("profile_picture")?.optJSONObject(
                                    "profilePicture"
                                )?.optJSONObject(
                                    "displayImage~"
                                )?.optJSONArray(
                                    "elements"
                                )?.let { elements ->
                                    elements.optJSONObject(1) ?: elements.optJSONObject(0)
                                }?.optJSONArray(
                                    "identifiers"
                                )?.optJSONObject(
                                    0
                                )?.optNonEmptyString(
                                    "identifier"
                                )

                                // "people" and its id are required; getJSONObject and getString
                                // throw if they are absent.
                                val person = it.result.getJSONObject("people")
                                val personId = person.getString("id")

                                // Each name field is a localized object resolved by
                                // getLocalizedString.
                                val personFirstName = person.optJSONObject("firstName")?.getLocalizedString()
                                val personLastName = person.optJSONObject("lastName")?.getLocalizedString()
                                // Same fallback as Pinterest without a username: one name alone,
                                // both joined, or else the person id.
                                val personName = when {
                                    personFirstName == null -> personLastName
                                    personLastName == null -> personFirstName
                                    else -> personFirstName.joinFullName(personLastName)
                                } ?: personId

                                // formattedName and pictureUrl in the person object take
                                // precedence over the computed name and picture.
                                val accounts = mutableListOf(
                                    SocialAccount(
                                        id = personId,
                                        name = person.optString("formattedName", personName),
                                        imageUrl = person.optNonEmptyString("pictureUrl", linkedInPictureUrl),
                                        accessToken = personaAccessTokenString,
                                        tokenExpiry = expiry,
                                        socialNetwork = App.LINKEDIN,
                                    )
                                )

                                // Each entry in companies.values becomes an account sharing the
                                // person's token and expiry and flagged isCompany. When companies
                                // is absent, the list holds only the person.
                                it.result.optJSONObject("companies")?.optJSONArray("values")?.mapTo(accounts) { company: JSONObject ->
                                    val id = company.getString("id")

                                    SocialAccount(
                                        id = id,
                                        name = company.optString("name", id),
                                        imageUrl = company.optNonEmptyString("squareLogoUrl"),
                                        accessToken = personaAccessTokenString,
                                        tokenExpiry = expiry,
                                        socialNetwork = App.LINKEDIN,
                                        isCompany = true
                                    )
                                }

                                // All LinkedIn accounts are delivered in one call.
                                onAccountsLoaded(accounts)
                            }
                            else -> hideLoading()
                        }
                    }
                }
            )
        }
    }

    /**
     * Implemented by each screen; isNew and logOutFlow default to false.
     */
    fun signIn(
        app: App,
        isNew: Boolean = false,
        logOutFlow: Boolean = false
    )

    /**
     * Builds a locale from preferredLocale, filling a missing language or country from the current
     * locale, or uses the current locale outright. It then looks up keys in "localized" from most
     * to least specific: locale.toString(), language_script_country, language_country_variant,
     * language_country, then the bare language. An empty script or variant leaves doubled or
     * trailing underscores. Returns null when "localized" is missing or no key matches.
     */
    private fun JSONObject.getLocalizedString(): String? {
        val preferredLocale = optJSONObject("preferredLocale")
        val locale = if (preferredLocale != null) {
            Locale(preferredLocale.optString("language", getCurrentLocale().getNormalizedLanguage()), preferredLocale.optString("country", getCurrentLocale().country))
        } else {
            getCurrentLocale()
        }

        val localized = optJSONObject("localized")
        return localized?.run {
            optNonEmptyString(locale.toString()) ?:
            optNonEmptyString("${locale.getNormalizedLanguage()}_${locale.script}_${locale.country}") ?:
            optNonEmptyString("${locale.getNormalizedLanguage()}_${locale.country}_${locale.variant}") ?:
            optNonEmptyString("${locale.getNormalizedLanguage()}_${locale.country}") ?:
            optNonEmptyString(locale.language)
        }
    }

    fun startOAuth(network: App, isNew: Boolean) {
        // Logs the network with "(new)" or "(reauthenticate)".
        StringBuilder().append("Starting OAuth for ").append(network).append(' ').logBuilderMessage(if (isNew) "(new)" else "(reauthenticate)")

        if (network == App.INSTAGRAM)
            // Drops the cached Instagram user so a stale session cannot survive a new sign-in.
            prefs.remove("prefsKeyInstagramUser")

        // A non-empty urlScheme means authorization happens outside the app. The requester
        // hashCode is kept in preferences, since no intent extra carries it on that path.
        if (network.urlScheme.isNotEmpty()) {
            prefs.putInt("prefsKeyOAuth2Requester", hashCode())
            // With no host activity, nothing is launched.
            activity4?.startActivity(Intent(Intent.ACTION_VIEW, network.getAuthorizationUrl(network.urlScheme).parseUri()))
        } else {
            // The in-app path passes hashCode as "index", and isNew under "argLogOutFlow", inside
            // the "item" bundle. The button text reuses the Google sign-in string with "Google"
            // replaced by network.title.
            activity4?.let { activity ->
                val text = getString(R.string.common_signin_button_text_long).replace("Google", network.title)
                activity.startActivity(
                    Screen.OAUTH2.intent.setClass(activity, ContainerActivity::class.java)
                        .putExtra("text", text)
                        .putExtra("item", bundleOf("item" to network.name, "index" to hashCode(), "argLogOutFlow" to isNew))
                )
            }
        }
    }
}
