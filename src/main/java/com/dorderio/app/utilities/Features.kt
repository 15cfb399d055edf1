package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import app.model.SocialAccount
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UnitFilter
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

// What the edition, the plan, the workspace role and the remote settings let the user do.

private fun configFlag(name: String, default: Boolean) = Dorderio.config?.optBoolean(name, default) ?: default

/** A permission of the user's membership in the active company, such as "assets_manage". */
fun hasPermission(permission: String): Boolean = Cache.getMemberPermissions()?.optBoolean(permission) == true

fun hasCompanyPermission(permission: String): Boolean = isCompanyFlow && hasPermission(permission)

fun hasWorkspacePermission(permission: String): Boolean = hasCompanyPermission(permission)

fun isInCompany(): Boolean = isCompanyFlow

fun isWorkspaceMember(): Boolean = isCompanyFlow

fun hasWorkspace(): Boolean = hasCompanies

fun isCompanyAdmin(): Boolean = hasPermission("members_manage")

fun isBusiness(): Boolean = isBusinessUser || isCompanyFlow

fun useWorkspaceAssets(): Boolean = isCompanyFlow && showCompanyAssets

/** The user's own id, which the members of a workspace carry as their user's id. */
fun getUserIdInCompany(): Long = userId.toLongOrNull() ?: 0L

/** The ids of the user's shared workspaces: the one the team screen made (setSharedWorkspaceId), none before. */
val workspaceIdList: List<Int> get() = listOfNotNull(currentUserPrefs.getLong("prefsKeySharedWorkspaceId", 0L).toInt().takeIf { it != 0 })

@JvmName("getWorkspaceIdListCall")
fun getWorkspaceIdList(): List<Int> = workspaceIdList

fun hasBrandKit(): Boolean = isLibraryUnlocked || isCompanyFlow

/** A paying user or a workspace member, who sees no ads. */
fun hasPaidFeatures(): Boolean = isPremium || isProUnlocked || isCompanyFlow

fun hasLibraryAccess(): Boolean = isLibraryUnlocked || isGuestLibraryAccess

fun isBrandKitEnabled(): Boolean = hasBrandKit()

fun isLicensingEnabled(): Boolean = configFlag("licensing_enabled", true)

fun isShutterstockEnabled(): Boolean = configFlag("shutterstock_enabled", true) && (!isCompanyFlow || activeCompanyOrDefault.hasShutterstock())

val isAnimationEnabled: Boolean get() = !isPdfFlavor && (!isCompanyFlow || activeCompanyOrDefault.hasAnimation())

/** Slideshows are animated designs, made where animation is. */
val canCreateSlideshows: Boolean get() = isAnimationEnabled

val isBackgroundRemoverAvailable: Boolean get() = isProPlusOrCompany || isBackgroundRemoverFree

val hideBackgroundRemoverFeature: Boolean get() = !configFlag("background_remover_enabled", true)

val isPrintEnabled: Boolean get() = supportsPrint && configFlag("print_enabled", true)

@JvmName("isPrintEnabledCall")
fun isPrintEnabled(): Boolean = isPrintEnabled

fun canPrintFiles(): Boolean = isPrintEnabled && hasPermission("function_print_file")

/** A print needs the approval of the workspace when its restrictions say so. */
fun requiresApproval(restrictions: JSONObject?): Boolean = restrictions?.optBoolean("requires_approval") == true

/** Whether [function] is allowed by the design's restrictions; a function they do not name is. */
fun isFunctionAllowed(restrictions: JSONObject?, function: String): Boolean = getBooleanOrTrue(restrictions, function)

/** True when the restrictions let [function] run, as the screens' own isFunctionRestricted(function) reads them. */
fun isFunctionRestricted(restrictions: JSONObject?, function: String): Boolean = isFunctionAllowed(restrictions, function)

fun isAllowed(permissions: JSONObject?, function: String): Boolean = isFunctionAllowed(permissions, function)

fun hasProfessionalPrintAddon(restrictions: JSONObject?): Boolean = restrictions?.optBoolean("professional_print_addon") == true

fun isPdfApp(): Boolean = isPdfFlavor

fun isVideoApp(): Boolean = isVideoFlavor

/** An edition made with a partner, which drops the features of the main brand. */
fun isPartnerApp(): Boolean = isWattApp || isBrandedFlavor

fun isDorderioNonVideo(): Boolean = isDorderioFlavor

val pdfEditingEnabled: Boolean get() = isPdfOrDorderioEdition

val hasPdfEditor: Boolean get() = isPdfFlavor || isMainFlavor

fun hasPdfImport(): Boolean = isPdfOrDorderioEdition

fun hasPdfConversion(): Boolean = isPdfOrDorderioNoApp

val pdfImportAndEdit: Boolean get() = isPdfOrDorderioEdition

val addPdfHidden: Boolean get() = !isPdfOrDorderioEdition

val socialAndConvertHidden: Boolean get() = isPdfFlavor || isVideoFlavor

val videoCreationEnabled: Boolean get() = isVideoOrDorderioEdition

fun usesSegments(): Boolean = isVideoFlavor

fun canAddToVideo(): Boolean = isVideoOrDorderioEdition

/** Whether images can be made into a PDF on the device rather than by the backend. */
fun canConvertLocally(): Boolean = configFlag("local_conversion", false)

fun shouldOfferRawPdf(): Boolean = isPdfOrDorderioEdition

fun hasSchedulerApp(): Boolean = App.DORDERIO.isInstalled(com.dorderio.core.util.appContext) || microApp == MicroApp.SOMP

fun canSchedule(): Boolean = scheduleEnabled && !isPdfFlavor && !isVideoFlavor

fun canScheduleToMultipleAccounts(): Boolean = isSompUnlocked

fun canPurchase(): Boolean = !isCompanyFlow || activeCompanyOrDefault.isAllowsUserUpselling

fun canEarnCredit(): Boolean = configFlag("credit_rewards", true)

val hasProUnlockedAccount: Boolean get() = hasAnyAppProUnlocked

val isLimitedUser: Boolean get() = !isSignedIn

fun showsAdsToPremium(): Boolean = configFlag("ads_to_premium", false)

fun showsProjectsTab(): Boolean = !isPdfFlavor

fun usesBrandSource(): Boolean = isCompanyFlow

fun requiresLanguageSelection(): Boolean = isMainFlavor && languageCode == null

fun hasLanguage(): Boolean = languageCode != null

fun hasNotifications(): Boolean = isSignedIn && !isPdfFlavor

/** Locale changes go to the backend even when the user details already hold one. */
fun postsLocaleAlways(): Boolean = configFlag("post_locale_always", false)

fun postsLanguageAlways(): Boolean = postsLocaleAlways()

fun postsCountryAlways(): Boolean = postsLocaleAlways()

/** Whether the app asks for consent before sending an imported PDF's content to be looked at. */
fun isConsentRequired(context: Context?): Boolean = isCautious && context.isRestrictedRegion

fun Context.shouldHideUrls(): Boolean = isRestrictedRegion

/** A name of a string the app shows as its title, rather than a text of the design. */
fun isTitleResKnown(titleRes: Int): Boolean = titleRes != 0

val debugPackageName: String get() = "com.dorderio.debug"

/** The kind of micro app this build is, as the backend names it. */
val microAppType: String get() = microApp?.name?.lowercase() ?: flavour

/** What an offer is about, filling its headline: the app name, or the plan for the main app. */
val offerSubject: String get() = if (hasMicroApp) app.callbacks2.AppConfig.appName else "Pro+"

/** The paper unit the user picked, or all sizes. */
val paperMeasureUnit: UnitFilter get() = Cache.getUnitFilter() ?: UnitFilter.ALL_SIZES

/** The name of the mobile network, for support reports. */
var carrierName: String = ""

fun getConnectedTargets(): List<SocialAccount> = getSocialTargets().filter { it.accessToken != null }

/** Whether a stored PDF at [url] was changed since it was uploaded. */
fun isUrlModified(prefix: String, url: String, prefs: SharedPreferences): Boolean = prefs.getBoolean(prefix + url, false)

// region Billing

fun BillingResult.isResultOk(): Boolean = responseCode == BillingClient.BillingResponseCode.OK

/** Logs [message] with the response when the request failed; answers whether it worked. */
fun BillingResult.succeeded(message: String): Boolean =
    isResultOk().also { if (!it) app.core.logMessage(android.util.Log.WARN, "$message $responseCode $debugMessage") }

val BillingResult.isSupported: Boolean get() = isResultOk()

fun isSuccessful(result: BillingResult): Boolean = result.isResultOk()

/** Whether [purchase] is in [state]: 1 purchased, 2 pending. */
fun hasState(state: Int, purchase: Purchase): Boolean = purchase.purchaseState == state

fun logBillingResult(result: BillingResult) = app.core.logMessage(android.util.Log.INFO, "Billing result ${result.responseCode} ${result.debugMessage}")

fun StringBuilder.logBuilderMessage(suffix: String) = app.core.logMessage(android.util.Log.INFO, append(suffix).toString())

fun Iab.logIabMessage(builder: StringBuilder, message: String, priority: Int = android.util.Log.INFO) =
    app.core.logMessage(priority, builder.append(logTag).append(message).toString())

// endregion
