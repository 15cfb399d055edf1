package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.ConnectivityManager
import androidx.core.os.ConfigurationCompat
import app.callbacks2.AppConfig
import app.display.PreferencesKt
import app.display.PreferencesManager
import app.model.Company
import com.dorderio.app.BuildConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.core.util.appContext
import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R
import com.onesignal.OneSignal
import app.dialogs.ServerUrls
import java.util.Locale
import app.callbacks2.SessionTracker
import app.callbacks2.Analytics
import org.json.JSONObject

// The state of the session, the account, its plan and workspace, the locale and the build flavour,
// as the preferences, the cached companies and BuildConfig.FLAVOR hold them.

/** The default preferences: device-wide settings and the signed-in identity. */
private val defaults: SharedPreferences get() = PreferencesKt.getPreferencesByName(null)

private fun SharedPreferences.text(key: String): String = getString(key, null) ?: ""

// region Flavour

/** The app part of the flavour name, such as "example" in "exampleInvt". */
private val flavorApp: String get() = BuildConfig.FLAVOR.replace("[A-Z].*".toRegex(), "")

/** The edition after the app part, lowercased, such as "invt". Empty for the main edition. */
private val flavorEdition: String get() = BuildConfig.FLAVOR.substring(flavorApp.length).lowercase(Locale.US)

val isPdfFlavor: Boolean get() = flavorApp == "pdf"

/** The free PDF editor; "pdfPaid" is the paid one. */
val isPdfFreeFlavor: Boolean get() = isPdfFlavor && flavorEdition != "paid"

/** The paid edition of the PDF app, sold before its subscriptions. */
val pdfLegacyFlavor: Boolean get() = isPdfFlavor && flavorEdition == "paid"

val isVideoFlavor: Boolean get() = flavorApp == "video"

val isPhotoeditor: Boolean get() = flavorApp == "photoeditor"

/** Every edition of the main design app, micro apps included. */
val isDorderioFlavor: Boolean get() = !isPdfFlavor && !isVideoFlavor

/** The main design app itself: no edition, or the pro one. */
val isMainFlavor: Boolean get() = isDorderioFlavor && (flavorEdition.isEmpty() || flavorEdition == "pro")

val isMainAppFlavor: Boolean get() = isMainFlavor

/** A micro app: an edition of the main app made for one kind of design, see [MicroApp]. */
val hasMicroApp: Boolean get() = isDorderioFlavor && microApp != null

val microApps: List<MicroApp> get() = listOfNotNull(microApp)

fun isMicroApp(): Boolean = hasMicroApp

/** The edition name, under which the server keys the plans of a micro app. */
val flavorName: String get() = flavorEdition

val isGridsFlavor: Boolean get() = flavorEdition == "grids"

val isGridsOrCustomFlavor: Boolean get() = isGridsFlavor || flavorEdition == "custom"

val isWattApp: Boolean get() = flavorEdition == "watt"

/** White-label editions carry their own brand and formats. */
val isBrandedFlavor: Boolean get() = flavorEdition == "custom"

val isWhiteLabel: Boolean get() = isBrandedFlavor

/** The short editions: PDF, video and micro apps, which show one plan and fewer choices. */
val isSimplifiedFlavor: Boolean get() = !isMainFlavor

val isPdfOrMicroAppFlavor: Boolean get() = isPdfFlavor || hasMicroApp

/** The PDF flavours and every edition of the main app. */
val isPdfOrDorderioEdition: Boolean get() = isPdfFlavor || isDorderioFlavor

/** The PDF flavours and the main app without a micro app. */
val isPdfOrDorderioNoApp: Boolean get() = isPdfFlavor || isMainFlavor

val isVideoOrDorderioEdition: Boolean get() = isVideoFlavor || isDorderioFlavor

val isPdfEditor: Boolean get() = isPdfOrDorderioEdition

val isSoloEdition: Boolean get() = isSimplifiedFlavor

val isLogoEditorWithoutFlag: Boolean get() = microApp == MicroApp.LOGO

val isDebugBuild: Boolean get() = BuildConfig.DEBUG

// endregion

// region Preferences

/** The preferences of the signed-in user, kept in a file named by the user id. */
val currentUserPrefs: SharedPreferences
    get() = userId.takeIf { it.isNotEmpty() }?.let { PreferencesManager.INSTANCE.openPreferences(appContext, it, true) } ?: defaults

val prefs: SharedPreferences get() = currentUserPrefs

val preferences: SharedPreferences get() = currentUserPrefs

val userPrefs: SharedPreferences get() = currentUserPrefs

/** The signed-in user's preferences, or the device's for a guest. */
val prefsOrDefault: SharedPreferences get() = currentUserPrefs

val userPreferences: SharedPreferences get() = currentUserPrefs

fun prefs(): SharedPreferences = currentUserPrefs

fun userPrefs(): SharedPreferences = currentUserPrefs

fun usagePrefs(): SharedPreferences = currentUserPrefs

@JvmName("getUserPreferencesCall")
fun getUserPreferences(): SharedPreferences = currentUserPrefs

val prefsEditor: SharedPreferences.Editor get() = currentUserPrefs.edit()

fun prefsEditor(): SharedPreferences.Editor = currentUserPrefs.edit()

fun SharedPreferences.prefsEditor(): SharedPreferences.Editor = edit()

/** The prefix of the user's own preference keys. */
fun prefsKeyPrefix(): String = if (userId.isEmpty()) "" else "${userId}_"

// endregion

// region Session and identity

val userId: String get() = defaults.text("user_id")

/** The stored password of an email sign-in, already hashed: sign-in, registration and a password change store its hash. */
var password: String
    get() = defaults.text("password")
    set(value) = defaults.edit().putString("password", value).apply()

val hashedPassword: String get() = hashPassword(password)

val userIdValue: String get() = userId

val currentId: String get() = userId

fun getCurrentUserId(): String = userId

val userToken: String get() = defaults.text("user_token")

val userHash: String get() = defaults.text("user_hash")

@JvmName("getHashedPasswordCall")
fun getHashedPassword(): String = defaults.text("password")

val userFirstName: String get() = defaults.text("first_name").ifEmpty { defaults.text("username").substringBefore(' ') }

fun userFirstName(): String = userFirstName

val isOfflineMode: Boolean get() = defaults.getBoolean("offline_mode", false)

/**
 * A user is signed in with an account (not as a guest): the app's code reads the name so, as it
 * does [isLoggedIn] and [isSignedIn]; nobody is signed in when [isSignedIn] is false.
 */
val isNotLoggedIn: Boolean get() = userToken.isNotEmpty() && !isOfflineMode

val isLoggedIn: Boolean get() = isNotLoggedIn

val isSignedIn: Boolean get() = isNotLoggedIn

val isGuest: Boolean get() = isOfflineMode

val isFirstLaunch: Boolean get() = !defaults.contains("user_email") && !defaults.getBoolean("first_auth", false)

val isReturningUser: Boolean get() = defaults.getBoolean("first_auth", false) && !currentUserPrefs.getBoolean("prefsKeyNew", false)

val isReferredUser: Boolean get() = defaults.text("prefsKeyReferrer").isNotEmpty()

val isSessionValid: Boolean get() = userToken.isNotEmpty() && userHash.isNotEmpty()

val isVerified: Boolean get() = defaults.getBoolean("validated", false)

/** Shows a toast and answers true while the device has no network connection. */
val Context?.isOfflineWithToast: Boolean
    get() = isOffline(this).also { if (it) this?.iToastRes(R.string.please_check_your_connection) }

fun isOffline(context: Context?): Boolean {
    val manager = (context ?: appContext).getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    @Suppress("DEPRECATION")
    return manager?.activeNetworkInfo?.isConnected != true
}

val oneSignalPlayerId: String? get() = OneSignal.getPermissionSubscriptionState()?.subscriptionStatus?.userId

/** The Firebase messaging token, stored once known. */
var firebaseToken: String?
    get() = defaults.getString("prefsKeyFirebaseToken", null)
    set(value) {
        defaults.edit().putString("prefsKeyFirebaseToken", value).apply()
    }

val pushToken: String? get() = firebaseToken ?: oneSignalPlayerId

/** Cautious regions and languages hold consent boxes unchecked and ask before tracking. */
val isCautious: Boolean get() = Dorderio.config?.optBoolean("cautious_signup", true) ?: true

val Context?.isRestrictedRegion: Boolean
    get() = (countryCode ?: getSystemLocale().country).uppercase(Locale.US) in restrictedRegions

val String?.isRestrictedLanguage: Boolean
    get() = this != null && uppercase(Locale.US) in restrictedRegions

/** The European Economic Area, the UK and Switzerland: consent comes first there. */
private val restrictedRegions = setOf(
    "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL",
    "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"
)

val Context.isProjectConsentForbidden: Boolean get() = isRestrictedRegion

val isProductionServer: Boolean get() = ServerUrls.isProduction

// endregion

// region Plan

val roles: Set<String> get() = defaults.getStringSet("prefsKeyRoles", null) ?: emptySet()

/** The end of the paid subscription, as the user details from the backend give it. */
private val subscriptionExpiration: Long get() = currentUserPrefs.getLong("prefsKeySubscriptionExpiration", 0L)

private fun unlockedForApp(app: String) = currentUserPrefs.getBoolean("prefsKeyProUnlockedForApp_$app", false)

val isBusinessUser: Boolean get() = "ROLE_BUSINESS" in roles

/** A Pro+ plan granted by the backend. */
val isProPlus: Boolean get() = "ROLE_PRO" in roles

val isProPlusActive: Boolean get() = isProPlus && subscriptionExpiration > System.currentTimeMillis()

/** A paid subscription that is still running. */
val isFullAccess: Boolean get() = subscriptionExpiration > System.currentTimeMillis()

val isPremium: Boolean get() = isProPlus || isFullAccess

val isPremiumUser: Boolean get() = isPremium

val isEnterprise: Boolean get() = isBusinessUser && hasCompanies

val isCompanyOrPremium: Boolean get() = hasCompanies || isPremium

val isProPlusOrCompany: Boolean get() = isProPlus || hasCompanies

val isProUnlocked: Boolean get() = microApp?.let { unlockedForApp(it.name) } ?: false

val isVideoUnlocked: Boolean get() = unlockedForApp("VIDEO")

val hasAnyAppProUnlocked: Boolean get() = MicroApp.values().any { unlockedForApp(it.name) } || isVideoUnlocked

val isPdfUnlocked: Boolean get() = isFullAccess || unlockedForApp("PDF")

val isCompanyOrPdfUnlocked: Boolean get() = hasCompanies || isPdfUnlocked

val isSompUnlocked: Boolean get() = isFullAccess || isCompanyFlow || unlockedForApp(MicroApp.SOMP.name)

val isLibraryUnlocked: Boolean get() = isFullAccess || hasCompanies || defaults.getBoolean("prefsKeyLibraryUnlocked", false)

val isGuestLibraryAccess: Boolean get() = Dorderio.config?.optBoolean("guest_library_access") ?: false

val hasProAccess: Boolean get() = isPremium || isProUnlocked

val hasAnyPaidAccess: Boolean get() = isPremium || hasCompanies || hasAnyAppProUnlocked

val hasAnyAppAccess: Boolean get() = isFullAccess || hasAnyAppProUnlocked

val isFreeUser: Boolean get() = !hasAnyPaidAccess

val hasUnlimitedCredit: Boolean get() = isProPlusActive || hasCompanies

val hasUnlimitedPdfs: Boolean get() = isPdfUnlocked || hasCompanies

val canDownloadFreePdf: Boolean get() = isCompanyOrPdfUnlocked

val isVideoOrPaid: Boolean get() = isVideoFlavor || hasAnyPaidAccess

val isBackgroundRemoverFree: Boolean get() = Dorderio.config?.optBoolean("background_remover_free") ?: false

val hasPendingPurchase: Boolean get() = currentUserPrefs.getStringSet("prefsKeyPendingOrderIds", null)?.isNotEmpty() == true

// endregion

// region Company and workspace

/** The company the user works in; 1 is the user's own account. */
val activeCompanyId: Int get() = defaults.getInt("prefsKeyActiveCompanyId", 1)

val activeCompanyIdBase: Int get() = activeCompanyId

val activeCompany: Company? get() = Cache.getCompanies()?.firstOrNull { it.id == activeCompanyId && it.id != 1 }

/** The user's own account, offered beside the companies unless the user is only a business member; it has the app's own stock (marketplace). */
val defaultCompany: Company?
    get() = if (isBusinessUser && !isProPlus) null else Company(1, AppConfig.appName, "dorderio", null, null, null, null, false, true, false, true)

val activeCompanyOrDefault: Company get() = activeCompany ?: defaultCompany ?: Company(1, AppConfig.appName, "dorderio", null, null, null, null, false, true, false, true)

/** The key of the active company in backend paths: its domain, or "dorderio" for the user's own account. */
val activeCompanyKey: String get() = activeCompany?.domain ?: "dorderio"

/** The id of the active company in backend paths. */
val companyIdForApi: String get() = activeCompanyId.toString()

val companyId: String get() = companyIdForApi

val teamId: String get() = companyIdForApi

val hasCompanies: Boolean get() = !Cache.getCompanies().isNullOrEmpty()

val isNonDefaultCompany: Boolean get() = activeCompany != null

/** Working in a company's workspace rather than the user's own account. */
val isCompanyFlow: Boolean get() = isNonDefaultCompany

val hasCompanySelected: Boolean get() = defaults.contains("prefsKeyActiveCompanyId")

val isWorkspaceUser: Boolean get() = isCompanyFlow

/** Working in a company's team, whose formats the company keeps. */
val isTeamUser: Boolean get() = isCompanyFlow

/** The user's membership id in the active company. */
val profileId: Long get() = currentUserPrefs.getInt("member_id", 0).toLong()

/** Makes [companyId] the active company; [persist] keeps it for the next launches. */
fun storeCompany(companyId: Int, persist: Boolean) {
    defaults.edit().putInt("prefsKeyActiveCompanyId", companyId).let { if (persist) it.commit() else it.apply() }
}

/** Whether the workspace shows its own brand assets rather than the user's. */
var showCompanyAssets: Boolean
    get() = isCompanyFlow && currentUserPrefs.getBoolean("prefsKeyShowCompanyAssets", true)
    set(value) {
        currentUserPrefs.edit().putBoolean("prefsKeyShowCompanyAssets", value).apply()
    }

/** The white-label theme of the active company. */
class ThemeSettings(private val company: Company) {
    fun nightMode(): Int? = company.defaultTheme
    fun accentColor(): Int? = company.highlightColor
}

val themeSettings: ThemeSettings? get() = activeCompany?.let { ThemeSettings(it) }

// endregion

// region Features

val appConfig: AppConfig get() = AppConfig

val unitsConfig: AppConfig get() = AppConfig

val currentApp: AppConfig get() = AppConfig

val scheduleEnabled: Boolean get() = isSompUnlocked || Dorderio.config?.optBoolean("scheduler_enabled", true) != false

val usesBottomNavigation: Boolean get() = !isSimplifiedFlavor || hasMicroApp

val hasCustomSetupFlow: Boolean get() = AppConfig.setupScreens.isNotEmpty()

val supportsPrint: Boolean get() = !isVideoFlavor && !isPdfFlavor

val canEditPdf: Boolean get() = isPdfOrDorderioEdition

// endregion

// region Locale

/** The language the user picked, such as "en_us", or null for the device language. */
val languageCode: String? get() = defaults.getString("language_code", null)?.takeIf { it.isNotEmpty() }

/** The country the user picked, such as "US", or null for the device country. */
val countryCode: String? get() = defaults.getString("country_id", null)?.takeIf { it.isNotEmpty() }

val userLanguage: String get() = languageCode ?: getCurrentLocale().language

/** The locale the app shows its texts in. */
val currentLocale: Locale get() = appContext.resources.configuration.let { ConfigurationCompat.getLocales(it)[0] } ?: Locale.getDefault()

/** The locale of the device, whatever the app is set to. */
val systemLocale: Locale get() = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0] ?: Locale.getDefault()

/** The language and the country of the device for a new account, such as ("en_us", "US"). */
fun localeOf(context: Context?): Pair<String, String> {
    val locale = getSystemLocale()
    val country = (context?.getSystemService(Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager)?.networkCountryIso?.uppercase(Locale.US)
        ?.takeIf { it.isNotEmpty() } ?: locale.country
    return "${locale.language}_${locale.country}".lowercase(Locale.US) to country
}

// endregion

/** Notes [name] in the session's events, with what goes with it. */
fun trackEvent(name: String, value: Any? = null, extras: Any? = null, meta: Any? = null) {
    fun json(it: Any?) = (it as? Map<*, *>)?.let { map -> JSONObject(map) } ?: it
    SessionTracker.sessionEvents.put(
        JSONObject().put("event", name).put("time", System.currentTimeMillis())
            .put("value", json(value)).put("extras", json(extras)).put("meta", json(meta))
    )
}

fun sendEvent(name: String, params: Map<*, *>? = null, extras: Map<*, *>? = null, meta: Map<*, *>? = null) = trackEvent(name, params, extras, meta)

fun sendEventWithDefaults(name: String, params: Map<*, *>? = null, extras: Map<*, *>? = null, meta: Map<*, *>? = null) = sendEvent(name, params, extras, meta)
