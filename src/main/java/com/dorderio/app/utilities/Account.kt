package com.dorderio.app.utilities

import com.dorderio.app.network.syncSession
import android.content.Context
import app.display.PreferencesKt
import app.model.Company
import app.core.md5
import app.network.NetworkResult
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import app.dialogs.ServerUrls
import org.json.JSONArray
import org.json.JSONObject

// The signed-in account: the login response, the companies the user belongs to, the user's
// details and the setup answers, as the backend keeps them.

private val defaults get() = PreferencesKt.getPreferencesByName(null)

private val api get() = ServerUrls.INSTANCE.apiBaseUrl()

/**
 * Stores what the login or registration response says about the user: the session, the identity
 * and the roles. [password] is the hashed password of an email sign-in, kept for silent sign-in.
 */
fun Context.processJsonResponse(json: Any?, password: String? = null, fromSignIn: Boolean = false, updateUi: Boolean = true) {
    val user = json as? JSONObject ?: throw IllegalArgumentException("No user in login response")
    val userId = user.optString("id").ifEmpty { user.getString("user_id") }
    defaults.edit()
        .putString("user_id", userId)
        .putString("user_token", user.getString("token"))
        .putString("user_hash", user.getString("hash"))
        .putString("auth_id", user.optString("auth_id", userId))
        .putBoolean("validated", user.optBoolean("validated"))
        .putBoolean("offline_mode", false)
        .putBoolean("first_auth", true)
        .putStringSet("prefsKeyRoles", user.optJSONArray("roles")?.let { roles -> (0 until roles.length()).map { roles.getString(it) }.toSet() } ?: emptySet())
        .apply {
            user.optString("email").takeIf { it.isNotEmpty() }?.let { putString("user_email", it) }
            user.optString("first_name").takeIf { it.isNotEmpty() }?.let { putString("first_name", it) }
            (user.optString("nickname").ifEmpty { listOf(user.optString("first_name"), user.optString("last_name")).filter { it.isNotEmpty() }.joinToString(" ") })
                .takeIf { it.isNotEmpty() }?.let { putString("username", it) }
            user.optString("profile_picture").takeIf { it.isNotEmpty() }?.let { putString("profile_picture", it) }
            if (!password.isNullOrEmpty()) putString("password", password)
        }
        .commit()

    if (user.optBoolean("new"))
        currentUserPrefs.edit().putBoolean("prefsKeyNew", true).apply()
    // The user's screens read the address from the user's own preferences.
    user.optString("email").takeIf { it.isNotEmpty() }?.let { currentUserPrefs.edit().putString("user_email", it).apply() }

    if (fromSignIn)
        Cache.reset(false)

    if (updateUi)
        Event("cmdNotifyProfileChanged").post(0L)
}

/**
 * Stores the session of a Google, Facebook or email registration. The details the user gave while
 * registering are kept until the backend has them.
 */
fun processLoginInfo(
    context: Context,
    json: JSONObject?,
    passwordIfRegister: String,
    asBusiness: Boolean,
    emailVerified: Boolean,
    languageCode: String?,
    region: String?
) {
    context.processJsonResponse(json, passwordIfRegister.takeIf { it.isNotEmpty() }?.let { hashPassword(it) }, fromSignIn = true, updateUi = false)
    defaults.edit().apply {
        if (emailVerified) putBoolean("validated", true)
        languageCode?.let { putString("language_code", it) }
        region?.let { putString("country_id", it) }
        if (asBusiness) putBoolean("prefsKeyRegisteredAsBusiness", true)
    }.apply()
}

/**
 * Takes the signed-in user's own details as a fresh login response; the stored token and hash
 * stand where the details carry none.
 */
fun Context.handleLogin(json: JSONObject) = processJsonResponse(JSONObject(json.toString()).apply {
    if (!has("token")) put("token", defaults.getString("user_token", ""))
    if (!has("hash")) put("hash", defaults.getString("user_hash", ""))
})

/** The password as the backend compares it: its MD5 digest in hex, as sign-up and the profile's current password send it. */
fun hashPassword(password: String): String = password.md5 ?: password

/** Forgets the signed-in user after a sign-in that could not be completed. */
fun Context.resetUserData() {
    defaults.edit()
        .remove("user_id").remove("user_token").remove("user_hash").remove("password")
        .remove("prefsKeyRoles").remove("prefsKeyActiveCompanyId")
        .apply()
}

fun Context.clearUserState() = resetUserData()

/**
 * Forgets the signed-in user on log-out: the session and the sign-in tokens; after the account
 * was deleted ([fromDelete]) also the user's own preferences.
 */
fun clearUserData(context: Context, fromDelete: Boolean) {
    if (fromDelete) currentUserPrefs.edit().clear().apply()
    context.resetUserData()
    defaults.edit().remove("userProfileKeyGoogleToken").remove("userProfileKeyFacebookToken").apply()
}

/** Brings the web views' session in line with the user after the user data changed ([toCache]: on log-out). */
fun syncUserData(context: Context, toCache: Boolean) = syncSession(context, if (toCache) "log out" else "sign in")

fun Context.clearSessionData() = resetUserData()

// region Companies

/**
 * Fetches the companies the user belongs to and stores them. The callback gets whether the fetch
 * worked, its status and the companies.
 */
fun Context.fetchCompanies(sync: Boolean = false, callback: (Boolean, Int, List<Company>?) -> Unit) {
    FirestarterK<JSONArray>(this, "brand/companies", null, api, immediateCallback = sync) { result ->
        val array = result.result
        if (array != null && result.status < 300) {
            val companies = mapJsonArrayTo(array, ArrayList<Company>()) { Company(it) }
            defaults.edit().putString("prefsKeyCompaniesJsonString", array.toString()).apply()
            Cache.companies = companies
            callback(true, result.status, companies)
        } else
            callback(false, result.status, null)
    }
}

fun fetchCompanies(context: Context, callback: (Boolean, Int, List<Company>?) -> Unit) = context.fetchCompanies(false, callback)

/** Reads the companies of a response; the user's own list (not a [sharedWorkspace]'s) is stored and cached. */
fun processCompanies(array: JSONArray?, sharedWorkspace: Boolean): List<Company> {
    val companies = mapJsonArrayTo(array ?: JSONArray(), ArrayList<Company>()) { Company(it) }
    if (!sharedWorkspace) {
        defaults.edit().putString("prefsKeyCompaniesJsonString", (array ?: JSONArray()).toString()).apply()
        Cache.companies = companies
    }
    return companies
}

@JvmName("processCompaniesOf")
fun JSONArray.processCompanies(sharedWorkspace: Boolean) = processCompanies(this, sharedWorkspace)

/** Fetches the company [companyId] again, refreshing its plan and settings in the cached list. */
fun fetchCompany(context: Context?, companyId: Int = activeCompanyId, callback: (Boolean) -> Unit) {
    FirestarterK<JSONObject>(context, "brand/companies/$companyId", null, api) { result ->
        val json = result.result
        if (json != null && result.status < 300) {
            val company = Company(json)
            val companies = (Cache.getCompanies() ?: emptyList()).filter { it.id != company.id } + company
            defaults.edit().putString("prefsKeyCompaniesJsonString", JSONArray().apply {
                val stored = JSONArray(defaults.getString("prefsKeyCompaniesJsonString", null) ?: "[]")
                for (i in 0 until stored.length()) stored.optJSONObject(i)?.takeIf { it.optInt("id") != company.id }?.let { put(it) }
                put(json)
            }.toString()).apply()
            Cache.companies = companies
            callback(true)
        } else
            callback(false)
    }
}

/** Fetches what the workspace screens need: the active company and the user's membership in it. */
fun fetchCompanyData(context: Context?, callback: (Boolean) -> Unit) {
    fetchCompany(context) { success ->
        if (!success) callback(false)
        else context?.fetchMembership(activeCompanyId) { result, _ -> callback(result.result != null) } ?: callback(false)
    }
}

/** Fetches the user's membership in [companyId]: its permissions and paper unit. */
fun Context.fetchMembership(companyId: Int, callback: (NetworkResult<Any>, Map<String, Collection<String>>?) -> Unit) =
    requestUserDetails("brand/companies/$companyId/memberships/me", fetchMembership = true, companyId = companyId, callback = callback)

/** Switches to the company [id], restarting the home screen with [params] once its membership is in. */
fun Context.changeCompany(id: Int, vararg params: Pair<String, Any?>, onFailure: ((Boolean) -> Unit)? = null) {
    val company = Cache.getCompanies()?.firstOrNull { it.id == id }
    if (company == null) {
        onFailure?.invoke(false) ?: showRequestError()
        return
    }
    fetchMembership(id, ChangeCompanyCallback(id, company, this, arrayOf(*params), onFailure))
}

/** Makes [id] the active company; [refresh] drops what was cached for the previous one. */
fun setActiveCompany(id: Int, refresh: Boolean) {
    storeCompany(id, true)
    if (refresh) Cache.reset(false)
}

/** Fetches the members of [companyId]'s team; [onError] gets the status of a failed request. */
fun fetchTeam(context: Context?, companyId: Int, onError: (Int) -> Unit, onSuccess: () -> Unit) {
    FirestarterK<JSONArray>(context, "brand/companies/$companyId/memberships", null, api) { result ->
        if (result.result != null && result.status < 300) onSuccess() else onError(result.status)
    }
}

/** Fetches the user's profile in [companyId]; the callback gets the status of a failed request, or null. */
fun fetchProfile(context: Context?, companyId: Int, callback: (Int?) -> Unit) {
    context?.fetchMembership(companyId) { result, _ -> callback(if (result.result != null) null else result.status) } ?: callback(0)
}

// endregion

// region User details

/**
 * Fetches the user's details from [endpoint] through the response handler that stores them; see
 * [FetchUserDetailsResponse].
 */
internal fun Context.requestUserDetails(
    endpoint: String,
    fetchMembership: Boolean = false,
    fetchingMemberPermissions: Boolean = false,
    companyId: Int = activeCompanyId,
    clearCache: Boolean = false,
    fromSilentSignIn: Boolean = false,
    onFailure: ((NetworkResult<Any>) -> Unit)? = null,
    callback: ((NetworkResult<Any>, Map<String, Collection<String>>?) -> Unit)?
) {
    val wasLocked = !isFullAccess
    FirestarterK<Any>(
        this, endpoint, null, api,
        callback = FetchUserDetailsResponse(
            endpoint = endpoint, fetchMembership = fetchMembership, requestUserId = com.dorderio.app.utilities.userId, appContext = applicationContext,
            userPrefs = currentUserPrefs, companyId = companyId, fetchingMemberPermissions = fetchingMemberPermissions,
            clearCache = clearCache, wasValidated = isVerified, wasLocked = wasLocked, isUnlocked = { isFullAccess },
            context = this, callback = callback, fromSilentSignIn = fromSilentSignIn, onFailure = onFailure
        )
    )
}

fun Context?.getUserDetails(andDo: () -> Unit) = fetchUserDetails(this) { _, _ -> andDo() }

fun Context.fetchUserProfile(onError: ((NetworkResult<Any>) -> Unit)?, callback: (NetworkResult<Any>, Map<String, Collection<String>>?) -> Unit) =
    fetchUserDetails(onFailure = onError, callback = callback)

/** Refreshes the roles, validation and plan of the user; [callback] gets whether it worked. */
fun updateUserRoles(context: Context?, callback: ((Boolean) -> Unit)? = null) {
    context?.fetchUserDetails(forceRefresh = true, onFailure = { callback?.invoke(false) }) { result, _ -> callback?.invoke(result.result != null) }
        ?: callback?.invoke(false)
}

@JvmName("updateRolesOf")
fun Context.updateUserRoles(callback: ((Boolean) -> Unit)? = null) = updateUserRoles(this, callback)

/** Stores the roles a user-details response carries. */
fun updateUserRoles(json: JSONObject) {
    json.optJSONArray("roles")?.let { roles ->
        defaults.edit().putStringSet("prefsKeyRoles", (0 until roles.length()).map { roles.getString(it) }.toSet()).apply()
    }
}

/**
 * Sends the answers of the account setup as user details. [onError] runs when the request ends
 * (see [updateUserDetails]), then [onSuccess] if it worked.
 */
fun Context.submitSetupForm(vararg details: Pair<String, String>, onError: ((NetworkResult<Any>) -> Boolean)? = null, onSuccess: () -> Unit) =
    updateUserDetails(*details, onResult = onError, onSuccess = onSuccess)

fun Context.confirmAndSubmit(vararg details: Pair<String, String>, onError: ((NetworkResult<Any>) -> Boolean)? = null, onSuccess: () -> Unit) =
    updateUserDetails(*details, onResult = onError, onSuccess = onSuccess)

fun Context.showSetupDialog(vararg details: Pair<String, String>, onError: ((NetworkResult<Any>) -> Boolean)? = null, onSuccess: () -> Unit) =
    updateUserDetails(*details, onResult = onError, onSuccess = onSuccess)

/** Sends details of the company; [onSuccess] runs when the request ends, [onDone] after it worked. */
fun Context.postParams(vararg details: Pair<String, String>, onSuccess: ((NetworkResult<Any>) -> Boolean)? = null, onDone: () -> Unit = {}) =
    updateUserDetails(*details, onResult = onSuccess, onSuccess = onDone)

/** Makes the language and country of the user's details or choice the app's own, and shows its texts in them. */
fun postLocale(languageCode: String?, countryCode: String?) {
    defaults.edit().apply {
        languageCode?.let { putString("language_code", it) }
        countryCode?.let { putString("country_id", it) }
    }.apply()
    applyDefaultLocale()
}

// endregion

// region Credit

fun Context.fetchCredit(callback: ((Int?) -> Unit)? = null) = fetchCredit(this, callback)

fun Context.fetchCreditNoCallback() = fetchCredit(this, null)

/** Fetches the actions the user may still be rewarded for, such as finishing the setup. */
fun Context.fetchAvailableActions(callback: ((Boolean) -> Unit)? = null) {
    FirestarterK<JSONArray>(this, "business/users/me/actions", null, api) { result ->
        val actions = result.result
        if (actions != null) defaults.edit().putString("prefsKeyAvailableActions", actions.toString()).apply()
        callback?.invoke(actions != null)
    }
}

fun fetchAvailableActions(context: Context) = context.fetchAvailableActions()

// endregion
