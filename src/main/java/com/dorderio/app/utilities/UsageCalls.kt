package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import app.model.Company
import java.util.Locale

// The call forms in which the Kotlin code reads the state that Usage.kt keeps as properties.

fun getPrefs(): SharedPreferences = currentUserPrefs

fun getUserPrefs(): SharedPreferences = currentUserPrefs

fun getUserId(): String = userId

fun getUserToken(): String = userToken

fun getUserHash(): String = userHash

fun getUserFirstName(): String = userFirstName

fun getActiveCompanyId(): Int = activeCompanyId

fun getActiveCompanyKey(): String = activeCompanyKey

fun getActiveCompanyOrDefault(): Company = activeCompanyOrDefault

fun currentCompany(): Company = activeCompanyOrDefault

fun getCompanyIdForApi(): String = companyIdForApi

fun companyId(): String = companyIdForApi

fun getTeamId(): String = companyIdForApi

fun getLanguageCode(): String? = languageCode

fun getCountryCode(): String? = countryCode

fun getCurrentLocale(): Locale = currentLocale

fun appLocale(): Locale = currentLocale

fun getAppLocale(): Locale = currentLocale

fun getSystemLocale(): Locale = systemLocale

fun getOneSignalPlayerId(): String? = oneSignalPlayerId

fun getFirebaseToken(): String? = firebaseToken

fun hasCompanies(): Boolean = hasCompanies

fun isNonDefaultCompany(): Boolean = isNonDefaultCompany

fun isCompanyFlow(): Boolean = isCompanyFlow

fun isPdfFlavor(): Boolean = isPdfFlavor

fun isPdfFreeFlavor(): Boolean = isPdfFreeFlavor

fun isPdfLegacyFlavor(): Boolean = pdfLegacyFlavor

fun isVideoFlavor(): Boolean = isVideoFlavor

fun isDorderioFlavor(): Boolean = isDorderioFlavor

fun isMainAppFlavor(): Boolean = isMainAppFlavor

fun isMainApp(): Boolean = isMainFlavor

fun hasMicroApp(): Boolean = hasMicroApp

fun isGridsFlavor(): Boolean = isGridsFlavor

fun isGridsOrCustomFlavor(): Boolean = isGridsOrCustomFlavor

fun isWattApp(): Boolean = isWattApp

fun isSimplifiedFlavor(): Boolean = isSimplifiedFlavor

fun isPdfOrDorderioEdition(): Boolean = isPdfOrDorderioEdition

fun isPdfOrDorderioNoApp(): Boolean = isPdfOrDorderioNoApp

fun isVideoOrDorderioEdition(): Boolean = isVideoOrDorderioEdition

fun isLogoEditorWithoutFlag(): Boolean = isLogoEditorWithoutFlag

fun isDebugBuild(): Boolean = isDebugBuild

fun isOfflineMode(): Boolean = isOfflineMode

fun isNotLoggedIn(): Boolean = isNotLoggedIn

fun isLoggedIn(): Boolean = isLoggedIn

fun isSignedIn(): Boolean = isSignedIn

fun isGuest(): Boolean = isGuest

fun isCautious(): Boolean = isCautious

fun isVerified(): Boolean = isVerified

fun isSessionValid(): Boolean = isSessionValid

fun isProductionServer(): Boolean = isProductionServer

fun isRestrictedRegion(context: Context?): Boolean = context.isRestrictedRegion

fun isOfflineWithToast(context: Context?): Boolean = context.isOfflineWithToast

@JvmName("isOfflineWithToastOf")
fun Context?.isOfflineWithToast(): Boolean = isOfflineWithToast

fun isBusinessUser(): Boolean = isBusinessUser

fun isPremium(): Boolean = isPremium

/** The design app in any of its editions (the product sold as Pro), as opposed to the PDF and video apps. */
fun isPro(): Boolean = isDorderioFlavor

fun isCompanyOrPdfUnlocked(): Boolean = isCompanyOrPdfUnlocked

fun isLibraryUnlocked(): Boolean = isLibraryUnlocked

fun isSompUnlocked(): Boolean = isSompUnlocked

fun isSchedulerUnlocked(): Boolean = isSompUnlocked

fun isGuestLibraryAccess(): Boolean = isGuestLibraryAccess

fun hasAnyAppAccess(): Boolean = hasAnyAppAccess

fun hasAnyPaidAccess(): Boolean = hasAnyPaidAccess

fun hasFullAccess(): Boolean = isFullAccess

fun isFreeUser(): Boolean = isFreeUser

fun isOnFreePlan(): Boolean = isFreeUser

fun hasUnlimitedCredit(): Boolean = hasUnlimitedCredit

fun hasUnlimitedPdfs(): Boolean = hasUnlimitedPdfs

fun canDownloadFreePdf(): Boolean = canDownloadFreePdf

fun isVideoOrPaid(): Boolean = isVideoOrPaid

fun isBackgroundRemoverFree(): Boolean = isBackgroundRemoverFree

fun isProPlusOrCompany(): Boolean = isProPlusOrCompany

fun isSubscribed(): Boolean = isFullAccess

fun getRecentColors(): List<Int> = recentColors
