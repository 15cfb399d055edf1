/*
 * Moves settings left by earlier app builds into the layout the current code reads, keyed on the
 * version code stored in the default preferences. portLegacyPreferences compares that code against
 * per-flavour thresholds, copies, renames or deletes keys across the default preferences, the user
 * preferences and a format preferences file, and finally stamps 462 so later launches skip most
 * steps. portFormatEnabledPreference is the shared per-key rule for format toggles.
 * portLegacyUserData runs steps that the default preferences request, each guarded by a done flag
 * in the preferences it is called on, so each runs once per preferences file.
 */
package com.dorderio.app.utilities

import android.content.SharedPreferences
import android.util.Base64
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import app.callbacks2.OneSignalTagUpdater
import app.core.AppLogger
import app.display.PreferencesManager
import app.display.ResourceHelper
import app.display.defaultPreferences
import app.display.openEditor
import app.display.getBoolean
import app.display.getInt
import app.display.getIntRes
import app.display.getLongRes
import app.display.getString
import app.display.getStringSet
import app.display.putBoolean
import app.display.putInt
import app.display.putLongRes
import app.display.putString
import app.display.removePreference
import com.dorderio.app.model.Cache
import app.model.Format
import com.dorderio.app.model.Project
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.normalizedLanguage
import com.dorderio.core.util.toUpperCaseUs
import com.dorderio.app.BuildConfig
import com.dorderio.invitations.R
import com.onesignal.OneSignal
import org.json.JSONArray
import java.io.File
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Only stages edits on the given editor; the caller commits or applies them. A key such as
 * "userPrefsKeyFormatEnabledflyers" becomes "userPrefsKeyFormatSectionEnabledflyers" holding the
 * same Boolean, and keys without the prefix are left untouched.
 */
fun SharedPreferences.Editor.portFormatEnabledPreference(key: String, value: Any?, isNonDefaultCompany: Boolean) {
    if (key.startsWith("userPrefsKeyFormatEnabled")) {
        // The prefix "userPrefsKeyFormatEnabled" is 25 characters long, so this keeps only the
        // format part, for example "flyers".
        val formatKey = key.substring(25)

        fun portFormatEnabledSectionPreference() {
            remove(key)
            // A value that is null or not a Boolean is written as true.
            putBoolean(
                "userPrefsKeyFormatSectionEnabled" + formatKey,
                value as? Boolean ?: true
            )
        }

        // For the default company only the listed section keys are renamed; for other companies
        // every key is renamed except those starting with wattpad_cover and the two numeric keys.
        if (!isNonDefaultCompany) {
            when (formatKey) {
                "docs",
                "resumes",
                "book_album_covers",
                "flyers",
                "adverts",
                "invitations",
                "planners",
                "social_posts",
                "social_headers",
                "business_cards",
                "album_covers",
                "greeting_cards",
                "presentations",
                "magazines",
                "stationery",
                "price_lists" -> portFormatEnabledSectionPreference()
            }
        } else {
            if (when {
                    formatKey.startsWith("wattpad_cover") -> false
                    formatKey == "22722" -> false
                    formatKey == "8517" -> false
                    else -> true
                }
            )
                portFormatEnabledSectionPreference()
        }
    }
}

/**
 * Each step is one when-condition on flavour and stored version code; some also depend on login
 * state or existing keys. Steps run in source order, so later steps can read what earlier ones
 * wrote.
 */
fun Dorderio.portLegacyPreferences() {
    val default = defaultPreferences()
    val prefs = prefs
    val userId = com.dorderio.app.utilities.userId

    // A version code that cannot be read as a long is read as an int and widened; the failure is
    // only logged.
    val versionCode = try {
        default.getLongRes(R.string.key_version_code)
    } catch (e: ClassCastException) {
        AppLogger.logThrowable(4, e)
        default.getIntRes(R.string.key_version_code).toLong()
    }

    // This block runs on every call with a positive stored code, including after the stamp below.
    // Most conditions are then false, but the s3_secret removal and the font cache deletion still
    // run.
    if (versionCode > 0) {
        // Only the first matching branch runs. A dorderio build below 59 therefore never reaches
        // the decryption below or the hashedPassword step.
        when {
            isDorderioFlavor && versionCode < 59 -> {
                userId.takeIf { it.isNotEmpty() }?.let {
                    prefs.putBoolean("prefsKeyIsBrandKitSetup", default.getBoolean("prefsKeyIsBrandKitSetup"))
                }

                default.takeIf { it.contains("password") }?.getString("password")?.let {
                    password = it
                }
            }
            isDorderioFlavor && versionCode < 66 ->
                default.getString("password").takeIf { it.isNotEmpty() }?.let { key ->
                    // Decrypt the legacy stored password
                    try {
                        // The AES key is the Base64 of the app name with its last three characters
                        // dropped, then cut to its last 16 characters or left-padded with 'X' to
                        // 16. A 20-character result keeps characters 5 to 20; a 10-character one
                        // gets six leading 'X'.
                        val fek = ResourceHelper.appName.orEmpty()

                        val s = Base64.encodeToString(fek.toByteArray(), Base64.DEFAULT)
                        val k = s.substring(0, s.length - 3).let { k ->
                            when {
                                k.length > 16 -> k.substring(k.length - 16)
                                else -> k.padStart(16, 'X')
                            }
                        }

                        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")

                        val sk = SecretKeySpec(k.toByteArray(), "AES")

                        // The IV uses the same 16 bytes as the key.
                        val iv = k.toByteArray()

                        c.init(Cipher.DECRYPT_MODE, sk, IvParameterSpec(iv))

                        // key_plne gives how many decoded ciphertext bytes are fed to the cipher,
                        // and the output buffer is sized for that count.
                        val n = default.getInt("key_plne")

                        val ba = ByteArray(c.getOutputSize(n))

                        // The stored value is Base64-decoded with "==\n" appended, and update
                        // returns how many bytes it wrote, so doFinal continues at that offset.
                        val ctd = c.update(Base64.decode(key + "==\n", Base64.DEFAULT), 0, n, ba, 0)

                        c.doFinal(ba, ctd)

                        // The decrypted buffer is cut to key_pln characters. Any failure is logged
                        // and leaves password unchanged.
                        password = String(ba).substring(0, default.getInt("key_pln"))
                    } catch (t: Throwable) {
                        AppLogger.logThrowable(6, t)
                    }
                }
            // Reached only when neither earlier dorderio branch matched.
            default.contains("password") && when {
                isDorderioFlavor -> versionCode < 319
                BuildConfig.FLAVOR == "pdfPaid" -> versionCode < 5
                isPdfFlavor -> versionCode < 5317
                isVideoFlavor -> versionCode < 16
                else -> false
            } ->
                password = hashedPassword
        }

        // Parses the old custom format JSON, which uses short field names, into Format objects
        // marked custom and saves them. On any parse or save failure the old key is removed; on
        // success it stays.
        if (isDorderioFlavor && versionCode < 62 && userId.isNotEmpty() && prefs.contains("userPrefsKeyCustomFormats")) {
            val failure = try {
                val customFormatsJsonString = prefs.getString("userPrefsKeyCustomFormats")
                val ja = JSONArray(customFormatsJsonString)
                val list = mutableListOf<Format>()

                for (i in 0 until ja.length()) {
                    val jo = ja.getJSONObject(i)

                    val f = Format()

                    f.id = jo.getLong("a")
                    f.key = jo.getString("b")
                    f.name = jo.getString("c")
                    f.unit = jo.getString("e")
                    f.width = jo.getDouble("f").toFloat()
                    f.height = jo.getDouble("g").toFloat()
                    f.status = jo.getInt("j")
                    f.custom = true

                    list += f
                }

                saveCustomFormats(list)
                null
            } catch (t: Throwable) {
                AppLogger.logThrowable(6, t)
                t
            }

            if (failure != null) {
                prefs.removePreference("userPrefsKeyCustomFormats")
            }
        }

        // Both flags are copied from the default preferences to the user preferences only when a
        // user id is present.
        if (isDorderioFlavor && versionCode < 70 && userId.isNotEmpty()) {
            prefs.putBoolean("prefsKeyDoNotShowImageLicenseDisclaimer", default.getBoolean("prefsKeyDoNotShowImageLicenseDisclaimer"))
            prefs.putBoolean("prefsKeyHasCreatedABook", default.getBoolean("prefsKeyHasCreatedABook"))
        }

        if (isDorderioFlavor && versionCode < 94) {
            default.removePreference("prefsKeyInvalidOrderIds")
        }

        // The language is always written; the country is copied only when non-empty. The social
        // flags then move the other way, from user to default preferences, and are removed from
        // the user preferences.
        if (isDorderioFlavor && versionCode < 96) {
            val lang = Locale.getDefault().normalizedLanguage
            prefs.putString("prefsKeyPendingLanguageCode", lang)
            default.getString("country_id").takeIf { it.isNotEmpty() }?.let {
                prefs.putString("prefsKeyPendingCountryCode", it)
            }

            default.putBoolean("prefsKeyFacebookLiked", prefs.getBoolean("prefsKeyFacebookLiked"))
            default.putBoolean("prefsKeyFacebookShared", prefs.getBoolean("prefsKeyFacebookShared"))
            default.putBoolean("prefsKeyInstagramLiked", prefs.getBoolean("prefsKeyInstagramLiked"))
            default.putBoolean("prefsKeyInstagramShared", prefs.getBoolean("prefsKeyInstagramShared"))
            default.putBoolean("prefsKeyTwitterFollowing", prefs.getBoolean("prefsKeyTwitterFollowing"))
            default.putBoolean("prefsKeyTwitterShared", prefs.getBoolean("prefsKeyTwitterShared"))
            default.putBoolean("prefsKeyMiscInvited", prefs.getBoolean("prefsKeyMiscInvited"))

            prefs.removePreference("prefsKeyFacebookLiked")
            prefs.removePreference("prefsKeyFacebookShared")
            prefs.removePreference("prefsKeyInstagramLiked")
            prefs.removePreference("prefsKeyInstagramShared")
            prefs.removePreference("prefsKeyTwitterFollowing")
            prefs.removePreference("prefsKeyTwitterShared")
            prefs.removePreference("prefsKeyMiscInvited")
        }

        // Copies email to user_email for early dorderio and pdf builds; any failure is logged.
        if ((when {
                isDorderioFlavor -> versionCode < 99
                BuildConfig.FLAVOR == "pdfPaid" -> false
                isPdfFlavor -> versionCode < 12
                else -> false
        }) && default.contains("email")) {
            try {
                default.putString("user_email", default.getString("email"))
            } catch (t: Throwable) {
                AppLogger.logThrowable(6, t)
            }
        }

        // Strips surrounding double quotes and upper-cases the country, so "\"gb\"" becomes "GB"
        // and "\"fr\"" becomes "fr".
        if (isDorderioFlavor && (versionCode in 96L..99L)) {
            prefs.putString("prefsKeyPendingLanguageCode", prefs.getString("prefsKeyPendingLanguageCode").removeSurrounding("\""))
            prefs.putString("prefsKeyPendingCountryCode", prefs.getString("prefsKeyPendingCountryCode").removeSurrounding("\"").toUpperCaseUs())
            default.putString("language_code", default.getString("language_code").removeSurrounding("\""))
            default.putString("country_id", default.getString("country_id").removeSurrounding("\"").toUpperCaseUs())
        }

        if (isDorderioFlavor && prefs.contains("prefsKeyDetails") && versionCode < 201) {
            Cache.setUserDetails(JSONArray(prefs.getString("prefsKeyDetails")), prefs)
        }

        default.takeIf { it.contains("s3_secret") }?.removePreference("s3_secret")

        if ((when {
                isDorderioFlavor -> versionCode < 314
                // For pdfPaid this also requires isVideoFlavor.
                BuildConfig.FLAVOR == "pdfPaid" -> isVideoFlavor && versionCode < 12
                isPdfFlavor -> versionCode < 5314
                isVideoFlavor -> versionCode < 12
                else -> false
            })) {
            default.putBoolean("prefsKeyPushRegistered", false)
        }

        if ((when {
                isDorderioFlavor -> versionCode < 212
                BuildConfig.FLAVOR == "pdfPaid" -> false
                isPdfFlavor -> versionCode < 209
                else -> false
            })) {
            prefs.removePreference("prefsKeyCancelledInApp")
        }

        // For pdf builds this checks the last three digits below 5000: 4220 gives 220, which is
        // below 221, so it matches; 3221 does not.
        if ((when {
                isDorderioFlavor -> versionCode < 242
                BuildConfig.FLAVOR == "pdfPaid" -> false
                isPdfFlavor -> versionCode < 5000 && versionCode % 1000 < 221
                else -> false
            })) {
            default.openEditor()
                .remove("monthlyFreeTrial")
                .remove("annualFreeTrial")
                .commit()
        }

        if ((when {
                BuildConfig.FLAVOR == "pdfPaid" -> false
                isPdfFlavor -> versionCode < 5000 && versionCode % 1000 < 222
                else -> false
            })) {
            // Removals are staged on the editor while keys are read from the stored map, and
            // commit runs only if at least one key was removed.
            prefs.openEditor().run {
                var success = false

                prefs.all.keys.asSequence().filter { it.startsWith("prefsKeyPdfPreventImportForUrl_") }.forEach {
                    remove(it)
                    success = true
                }

                if (success)
                    commit()
            }
        }

        // Sets the last tab for the pull-out photo picker to 2 only when brand kit images exist.
        if (prefs.getBoolean("prefsKeyHasBrandKitImages") && (when {
                isDorderioFlavor -> versionCode < 249
                BuildConfig.FLAVOR == "pdfPaid" -> false
                isPdfFlavor -> versionCode < 5000 && versionCode % 1000 < 229
                else -> false
        })) {
            prefs.putInt("prefsKeyLastTabFor_" + Screen.PULL_OUT_PHOTO_PICKER, 2)
        }

        // Matches one exact version, 300 or 5300, not a range.
        if (isNotLoggedIn && (when {
                isDorderioFlavor -> versionCode == 300L
                BuildConfig.FLAVOR == "pdfPaid" -> false
                isPdfFlavor -> versionCode == 5300L
                else -> false
            })) {
            prefs.removePreference("prefsKeyOfferingDiscount")
        }

        if (isNotLoggedIn && (when {
                isDorderioFlavor -> versionCode < 305
                BuildConfig.FLAVOR == "pdfPaid" -> false
                isPdfFlavor -> versionCode < 5306
                else -> false
            })) {
            try {
                // An empty companies string is skipped, and a JSON or processing error is only
                // logged.
                val companiesJsonString = defaultPreferences().getString("prefsKeyCompaniesJsonString")

                if (companiesJsonString.isNotEmpty()) {
                    (JSONArray(companiesJsonString))
                        .processCompanies(false)
                }
            } catch (t: Throwable) {
                AppLogger.logThrowable(6, t)
            }
        }

        // Runs only when the login check is false and a user email is stored.
        if (!isNotLoggedIn && (when {
                isDorderioFlavor -> versionCode < 316
                BuildConfig.FLAVOR == "pdfPaid" -> versionCode < 3
                isPdfFlavor -> versionCode < 5315
                isVideoFlavor -> versionCode < 14
                else -> false
        }) && defaultPreferences().getString("user_email").isNotEmpty()) {
            OneSignal.provideUserConsent(true)
            OneSignal.setLocationShared(false)
        }

        if ((when {
                isDorderioFlavor -> versionCode < 321
                BuildConfig.FLAVOR == "pdfPaid" -> versionCode < 5
                isPdfFlavor -> versionCode < 5317
                isVideoFlavor -> versionCode < 18
                else -> false
        })) {
            val isNonDefaultCompany = isNonDefaultCompany

            // The disabled-formats port is requested for every flavour except video when there is
            // no micro app, for grids or custom flavours, or for a non-default company.
            if (!isVideoFlavor && (!hasMicroApp || isGridsOrCustomFlavor || isNonDefaultCompany))
                default.putBoolean("prefsKeyLegacyPortDisabledFormats", true)

            val formatPreferences = PreferencesManager.getPreferences(this, "")
            // Format order keys are dropped and every other key goes through
            // portFormatEnabledPreference. Everything is written with apply, which saves
            // asynchronously, unlike the commit calls elsewhere.
            formatPreferences.openEditor().run {
                formatPreferences.all.forEach { (key, value) ->
                    when {
                        key.startsWith("userPrefsKeyFormatOrder") -> remove(key)
                        else -> portFormatEnabledPreference(key, value, isNonDefaultCompany)
                    }
                }
                putBoolean("prefsKeyLegacyPortedDisabledFormats", true)
                apply()
            }

            if (isNotLoggedIn)
                // Copies the email token into the default prefs only when signed in.
                default.putString("email_token", prefs.getString("prefsKeyEmailToken"))
        }

        if (pdfLegacyFlavor && versionCode < 5310) {
            default.putBoolean("prefsKeyUnrestrictedPdf", true)
        }

        if (isNotLoggedIn && (when {
                isDorderioFlavor -> versionCode < 329
                BuildConfig.FLAVOR == "pdfPaid" -> versionCode < 7
                isPdfFlavor -> versionCode < 5319
                else -> false
            }) && prefs.getString("prefsKeyLastEditedProject").isNotEmpty()) {
            Project.openProject(this, null, prefs.getString("prefsKeyLastEditedProject"), prefs.getString("prefsKeyLastEditedProjectName"))
        }

        if ((when {
                isDorderioFlavor -> versionCode < 339
                BuildConfig.FLAVOR == "pdfPaid" -> versionCode < 8
                isPdfFlavor -> versionCode < 5320
                else -> false
            })) {
            default.all.keys.forEach {
                if (it.startsWith("prefsKeyFormatsCacheFor_"))
                    default.removePreference(it)
            }
        }

        if (isNotLoggedIn && (when {
                isDorderioFlavor -> versionCode < 407
                BuildConfig.FLAVOR == "pdfPaid" -> versionCode < 16
                isPdfFlavor -> versionCode < 5403
                isVideoFlavor -> versionCode < 29
                else -> false
        })) {
            // The login state is checked again after the 1000 ms delay, because it may change
            // before the callback runs.
            runAfterDelay(1000L) {
                if (isNotLoggedIn)
                    OneSignal.getTags(OneSignalTagUpdater.INSTANCE)
            }
        }

        if (isNotLoggedIn && (when {
                isDorderioFlavor -> versionCode < 417
                BuildConfig.FLAVOR == "pdfPaid" -> versionCode < 24
                isPdfFlavor -> versionCode < 5414
                isVideoFlavor -> versionCode < 36
                else -> false
        }) && default.contains("member_id")) {
            prefs.putInt("member_id", default.getInt("member_id"))
        }

        if ((when {
                isDorderioFlavor -> versionCode < 429
                BuildConfig.FLAVOR == "pdfPaid" -> versionCode < 34
                isPdfFlavor -> versionCode < 5424
                isVideoFlavor -> versionCode < 46
                else -> false
        }) && default.getString("prefsKeyCompaniesJsonString") == "[]") {
            default.removePreference("prefsKeyCompaniesJsonString")
        }

        if (isPdfFlavor && (when {
                BuildConfig.FLAVOR == "pdfPaid" -> versionCode < 5
                else -> versionCode < 5317
            })) {
            prefs.putBoolean("prefsKeyAcceptedPdfTerms", true)

        }

        if ((when {
                isDorderioFlavor -> versionCode < 435
                BuildConfig.FLAVOR == "pdfPaid" -> versionCode < 39
                isPdfFlavor -> versionCode < 5429
                isVideoFlavor -> versionCode < 52
                else -> false
            })) {
            // commit writes synchronously, so the cached config, its update time and both trial
            // keys are already removed when the config fetch starts.
            default.openEditor().run {
                remove("prefsKeyConfig")
                remove("prefsKeyLastConfigUpdate")
                remove("monthlyFreeTrial")
                remove("annualFreeTrial")
                commit()
            }

            fetchAppConfigOrDefault(true)
        }

        if ((when {
                isDorderioFlavor -> versionCode < 447
                BuildConfig.FLAVOR == "pdfPaid" -> versionCode < 59
                isPdfFlavor -> versionCode < 5436
                isVideoFlavor -> versionCode < 50
                else -> false
            })) {
            // These flags are requests that portLegacyUserData acts on. It runs now when signed
            // in, and otherwise each request stays set for a later call.
            default.putBoolean("prefsKeyClearLastMarketplaceSearch", true)

            default.putBoolean("prefsKeyLegacyPortDisabledFormats", true)

            if (isNotLoggedIn)
                prefs.portLegacyUserData()
        }

        // Deletes the whole fontCache directory under the external directory whenever it exists.
        File(ResourceHelper.externalDirectory, "fontCache").takeIf { it.exists() }?.let { dir ->
            dir.deleteRecursively()
        }
    }

    // Clears the library list cached in the aboutLibraries preferences for stored versions 1 to
    // 461 and on every debug build.
    if (((versionCode >= 1) && (versionCode < 462)) || isDebugBuild) {
        val preferences = PreferencesManager.getPreferences(this, "aboutLibraries", false)
        preferences.removePreference("autoDetectedLibraries")
    }

    // Stamping 462 stops the version-gated steps from matching again. The upgrade screen is
    // requested only when an earlier version was stored, not when the stored code is zero.
    if (versionCode < 462) {
        if (versionCode > 0) {
            default.putBoolean("prefsKeyShowUpgradeScreenOnOpenApp", true)
        }

        default.putLongRes(R.string.key_version_code, 462L)
    }
}

/**
 * With skipChecks, only the done flags are set, for each requested step and always for orders, and
 * no data is changed. Otherwise each step runs only if it is requested or not yet done, and
 * commits its edits together with its flag.
 */
fun SharedPreferences.portLegacyUserData(skipChecks: Boolean = false) {
    if (skipChecks) {
        if (defaultPreferences().getBoolean("prefsKeyClearLastMarketplaceSearch")) {
            putBoolean("prefsKeyClearedLastMarketplaceSearch", true)
        }

        if (defaultPreferences().getBoolean("prefsKeyLegacyPortDisabledFormats")) {
            putBoolean("prefsKeyLegacyPortedDisabledFormats", true)
        }

        putBoolean("prefsKeyLegacyPortedOrders", true)
    } else {
        // Runs once: it needs the request in the default preferences and no done flag in this
        // preferences file.
        if (defaultPreferences().getBoolean("prefsKeyClearLastMarketplaceSearch") && !getBoolean("prefsKeyClearedLastMarketplaceSearch")) {
            openEditor().run {
                var success = false

                // Commits the removals together with the done flag.
                all.keys.asSequence().filter {
                    it.startsWith("userPrefsKeyKeepEmptyProvidersFor_") ||
                            it.startsWith("prefsKeyLastSearchProvidersFor_") ||
                            it.startsWith("prefsKeyLastSearchCollectionsFor_") ||
                            it.startsWith("prefsKeyLastSearchCostsFor_") ||
                            it.startsWith("prefsKeyLastSearchOrientationsFor_")
                }.forEach {
                    remove(it)
                    success = true
                }

                putBoolean("prefsKeyClearedLastMarketplaceSearch", true)
                commit()
            }
        }

        // Keys are read from the stored map and renamed on the editor, so one commit writes the
        // renames and the done flag together.
        if (defaultPreferences().getBoolean("prefsKeyLegacyPortDisabledFormats") && !getBoolean("prefsKeyLegacyPortedDisabledFormats")) {
            openEditor().run {
                val isNonDefaultCompany = isNonDefaultCompany

                all.forEach { (key, value) ->
                    portFormatEnabledPreference(key, value, isNonDefaultCompany)
                }

                putBoolean("prefsKeyLegacyPortedDisabledFormats", true)
                commit()
            }
        }

        // A recurring order whose product starts with "credits" or contains "lifetime" moves to
        // the one-off set and is removed from the cancelled and account-hold sets. Recurring {A,
        // B} with A's product "credits_10" gives recurring {B} and one-off {A}.
        if (!(getBoolean("prefsKeyLegacyPortedOrders"))) {
            openEditor().run {
                val oneOff = getStringSet("prefsKeyOneOffOrderIds").toMutableSet()
                val recurring = getStringSet("prefsKeyOrderIds").toMutableSet()
                val cancelled = getStringSet("prefsKeyCancelledOrderIds").toMutableSet()
                val accountHold = getStringSet("prefsKeyAccountHoldOrderIds").toMutableSet()
                val prevPendingAccountHold = getString("prefsKeyPendingAccountHoldProduct", null)

                // Iterates over a copy because the loop removes items from recurring.
                recurring.toList().forEach { orderId ->
                    val product = defaultPreferences().getString("prefsKeyProductFor_" + orderId)

                    if (product.startsWith("credits") || product.contains("lifetime")) {
                        recurring -= orderId
                        oneOff += orderId
                        cancelled -= orderId
                        accountHold -= orderId

                        // Also clears the pending account-hold product when it names a product
                        // that was moved.
                        if (prevPendingAccountHold == product)
                            remove("prefsKeyPendingAccountHoldProduct")
                    }
                }

                // Nothing is moved without adding to one-off, so an empty one-off set means the
                // four sets are unchanged and are not rewritten.
                if (oneOff.isNotEmpty()) {
                    putStringSet("prefsKeyOneOffOrderIds", oneOff)
                    putStringSet("prefsKeyOrderIds", recurring)
                    putStringSet("prefsKeyCancelledOrderIds", cancelled)
                    putStringSet("prefsKeyAccountHoldOrderIds", accountHold)

                    remove("prefsKeyCancelledInApp")
                }

                // The done flag is set even when no order moved, so the scan runs once per
                // preferences file.
                putBoolean("prefsKeyLegacyPortedOrders", true)
                commit()
            }
        }
    }
}
