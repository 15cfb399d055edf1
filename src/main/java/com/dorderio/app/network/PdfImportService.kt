/*
 * Turns a PDF that the PdfUploadService base has already uploaded into an editable design project,
 * through a chain of asynchronous parser and API requests. uploadProcessedFile resolves the
 * project format, then checkFontsAndAttemptImport gets the PDF's font lists, either from cache or
 * from a "checkfonts" request. syncFontsAndAttemptImport then maps fonts onto the brand kit and
 * either asks for a font upload, asks the user for input, or goes on to submit. submitPdfForImport
 * reuses or creates a design, importIntoProject builds the request and checks credits, and
 * receiveImportedPdf sends it. All steps share state through SharedPreferences keys suffixed with
 * the file url, and most callbacks check cancelUpload again before acting, because any reply may
 * arrive after the user cancelled.
 */
package com.dorderio.app.network

import app.callbacks2.Analytics
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import app.display.beginEdit
import app.display.defaultPreferences
import app.display.getBoolean
import com.dorderio.core.util.getObject
import app.display.getPluralString
import app.display.getString
import app.display.getStringRes
import app.display.getStringSet
import app.display.getStringWithArgs
import app.display.putBoolean
import app.display.putLong
import app.display.putObject
import app.display.putSerialized
import app.display.putString
import app.display.putStringSet
import app.display.remove
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.PdfImportActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.utilities.currentUserPrefs
import com.dorderio.app.utilities.fetchCredit
import com.dorderio.app.utilities.getCompanyIdForApi
import com.dorderio.app.utilities.getOneSignalPlayerId
import com.dorderio.app.utilities.getServerBusyMessage
import com.dorderio.app.utilities.handleImportSubmitted
import com.dorderio.app.utilities.isCompanyOrPdfUnlocked
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.jo
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.utilities.parseFontStyle
import com.dorderio.app.utilities.toDisplayUrl
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userIdValue
import com.dorderio.app.utilities.userToken
import com.dorderio.core.util.addNotificationAction
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.optNonEmptyString
import com.dorderio.core.util.optNonEmptyStringAt
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toJsonWithType
import com.dorderio.core.util.toLowerCaseUs
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.FormatItem
import com.dorderio.app.utilities.createIntent
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.utilities.validateProjectCallback
import app.dialogs.Hosts as ServerUrls
import app.core.isOnline
import app.core.logException
import app.core.logInfo
import app.core.logThrowable
import app.core.logWarning
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * The four constructor strings passed to PdfUploadService are one preference key and three command
 * names, for progress, success and failure.
 */
class PdfImportService : PdfUploadService("prefsKeyPdfImportStatus", "cmdPdfImportProgress", "cmdPdfImportSuccess", "cmdPdfImportFail") {

    /**
     * These three overrides set up the base upload service for importing: an upgrade reason
     * string, the extended page limit flag and the resource used for failure messages.
     */
    override val upgradeReason: String = "Import bigger PDF"

    override val hasExtendedPageLimit: Boolean = true

    override val failedMessageRes: Int = R.string.failed_to_import_s

    /**
     * Links a project and a url in both directions: a per-url key holds the project id, and a
     * shared set holds "projectId:url" entries. The set keeps at most one entry per project;
     * saving project abc for u2 when the set holds "abc:u1" leaves only "abc:u2".
     */
    private fun saveProjectForUrl(prefs: SharedPreferences, projectId: String, url: String) {
        prefs.putString("prefsKeyPdfProject_$url", projectId)

        // Edits a new HashSet copy and then writes the whole set back, instead of changing the
        // stored set in place.
        val saved = HashSet(prefs.getStringSet("prefsKeyPdfProjects"))

        // The trailing colon in the prefix stops project "ab" from matching an entry such as
        // "abc:u1".
        val existing = saved.firstOrNull { it.startsWith("$projectId:") }

        if (existing != null)
            saved.remove(existing)

        saved.add("$projectId:$url")

        prefs.putStringSet("prefsKeyPdfProjects", saved)
    }

    /**
     * Chooses between a "servers busy" message with an upgrade offer and a plain failure message.
     * Non-premium users get the upgrade variant for 30 minutes, counted from the first 503 since
     * the last successful receive. Premium users, and anyone still getting 503s after that window,
     * get the contact message. Example: first 503 at t0, so the elapsed time is 0 and the upgrade
     * variant is shown; a 503 at t0+45 minutes gives 45, which is not below 30, so the contact
     * message is shown.
     */
    private fun handle503(retryIntent: Intent, url: String, name: String) {
        // When no timestamp is stored, the default is the current time, so the elapsed time is 0
        // and the first 503 always falls inside the window.
        if (!isCompanyOrPdfUnlocked && TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - defaultPreferences().getLong("prefsKeyFirstParser503SinceLastSuccess", System.currentTimeMillis())) < 30) {
            // The timestamp is stored only when it is absent, so the window runs from the first
            // 503 rather than the latest. receiveImportedPdf clears it on success.
            if (!defaultPreferences().contains("prefsKeyFirstParser503SinceLastSuccess"))
                defaultPreferences().putLong("prefsKeyFirstParser503SinceLastSuccess", System.currentTimeMillis())

            val notificationIds = NotificationService.notificationIds

            // Ids come from the uri's hash code, with 0 mapped to 1
            fun notificationId(uri: String): Int {
                // Caches the id in the shared NotificationService map, so repeated calls for the
                // same url return the same id.
                if (!notificationIds.containsKey(uri)) {
                    val hashCode = uri.hashCode()
                    notificationIds[uri] = if (hashCode == 0) 1 else hashCode
                }
                return notificationIds[uri]!!
            }

            // The url's id serves as both the PendingIntent request code and the "item" extra,
            // which keeps each url's upgrade intent separate.
            val upgradeIntent =
                PendingIntent.getActivity(
                    this,
                    notificationId(url),
                    createIntent(this, UpgradeActivity::class.java, "argReason" to "Import 503", "item" to notificationId(url)),
                    pendingIntentFlags
                )

            // The message combines a plural "try again in 30 minutes" line with an upgrade
            // suggestion, and keeps the retry intent for a later attempt.
            notifyMessage(
                retryIntent,
                url,
                getStringRes(R.string.our_servers_are_very_busy),
                getPluralString(R.plurals.p_please_try_again_in_d_minutes, 30) + "\n" +
                getStringRes(R.string.alternatively_upgrade_for_faster_processing),
                FileAction.UPGRADE_PROCESSING,
                upgradeIntent
            ) {
                // Adds an upgrade button that fires the same upgrade intent.
                it.addNotificationAction(R.drawable.ic_trending_up_24dp, R.string.upgrade_for_faster_processing, upgradeIntent)
            }
        } else {
            // This branch offers no upgrade, only the failure title and a "try later or contact
            // us" body.
            notifyMessage(
                retryIntent,
                url,
                getStringWithArgs(R.string.failed_to_import_s, name),
                getStringWithArgs(R.string.our_servers_are_very_busy_try_again_later_or_contact_s, getStringRes(R.string.pdf_at_dorderio_com)),
                FileAction.CONTACT
            )
        }
    }

    /**
     * Removes each name from missingFontNames once it has a replacement, and adds the newly found
     * replacements to fontReplaceMap as {family, variant}. Both arguments are changed in place. A
     * name counts as resolved if it is already a key in the map, or if it matches a brand kit font
     * in one of three tiers tried in order. Tier one is an exact name match. Tier two is a family
     * match after stripping non-letters and non-digits. Tier three is a stripped family contained
     * in the stripped missing name, where that family also has a source with the parsed variant.
     */
    private fun autoMapFonts(
        missingFontNames: MutableList<String>,
        fontReplaceMap: JSONObject
    ) {
        // An explicit iterator lets entries be removed safely while walking the list.
        val i = missingFontNames.iterator()

        // Needs brand kit fonts to be loaded; both callers run this only after fetchAssets reports
        // success.
        val fonts = BrandKitContext.current().brandKitFonts!!

        while (i.hasNext()) {
            val missingFontName = i.next()

            // A mapping already present, from an earlier run or stored input, counts as resolved
            // without any matching.
            if (fontReplaceMap.has(missingFontName))
                i.remove()
            else {
                val missingVariantName = missingFontName.parseFontStyle().second
                // Strips every character that is not a digit or letter, so "Open-Sans_Bold"
                // becomes "OpenSansBold". The same stripping is applied to brand kit family names.
                val missingSimplifiedName = Regex("[^\\d\\p{L}]").replace(missingFontName, "")

                // Tier one: a brand kit font whose full name equals the missing name, ignoring
                // case.
                var bestFamilyMatch = fonts.firstOrNull { it.name?.equals(missingFontName, ignoreCase = true) == true }
                if (bestFamilyMatch == null)
                    // Tier two: a brand kit family equal to the stripped missing name. For
                    // example, "Open Sans" matches "Open-Sans" because both strip to "OpenSans".
                    bestFamilyMatch = fonts.firstOrNull { Regex("[^\\d\\p{L}]").replace(it.family, "").equals(missingSimplifiedName, ignoreCase = true) }
                var bestVariantMatch: String? = null

                if (bestFamilyMatch == null) {
                    // Tier three: for example, missing "OpenSansBold" contains the family
                    // "OpenSans". It is accepted only if that family has a source whose variant
                    // equals the parsed variant, ignoring case. The variant stored is the parsed
                    // variant in lower case.
                    bestFamilyMatch = fonts.firstOrNull { brandKitFont ->
                        if (missingSimplifiedName.contains(Regex("[^\\d\\p{L}]").replace(brandKitFont.family, ""), true) &&
                            brandKitFont.sources.any { it.variant.equals(missingVariantName, ignoreCase = true) }
                        ) {
                            bestVariantMatch = missingVariantName.toLowerCaseUs()
                            true
                        } else
                            false
                    }
                } else
                    bestVariantMatch = bestFamilyMatch.findVariant(missingVariantName)

                if (bestFamilyMatch != null) {
                    // The name is removed only when a match was found, so unmatched names stay in
                    // the caller's list and keep the import waiting for user input.
                    i.remove()
                    fontReplaceMap.put(missingFontName, JSONObject().put("family", bestFamilyMatch.family).put("variant", bestVariantMatch))

                    logInfo("Auto mapped $missingFontName to ${bestFamilyMatch.family}")
                }
            }
        }
    }

    /**
     * The free PDF flavor shows a different upload title from the other builds.
     */
    override val uploadTitle: String get() = getStringRes(if (isPdfFreeFlavor) R.string.edit_everything else R.string.import_and_edit)

    /**
     * Always returns true, so every file goes on to processing. A non-empty path first has its
     * stored conversion state cleared, so an earlier conversion result for the same path is not
     * reused.
     */
    override fun shouldProcess(path: String, intent: Intent): Boolean {
        if (path.isNotEmpty()) {
            currentUserPrefs.remove("prefsKeyPdfConversionForPath_$path")
            logInfo("About to upload $path for: IMPORT")
        }

        return true
    }

    /**
     * Reads the user prefs, id, token and hash once here, so every later asynchronous step uses
     * the values current when the upload finished.
     */
    override fun uploadProcessedFile(url: String, path: String, name: String, pageCount: Int, intent: Intent, retryIntent: Intent?) {
        val userPrefs = currentUserPrefs
        val currentUserId = userIdValue
        val currentUserToken = userToken
        val currentUserHash = userHash

        // Builds a project from the url, name and path. Its format may be known at once or may
        // need server validation.
        val project = Project.projectFromUrl(url, name, path)

        // The IGNORE_FONTS extra comes from the "images only" continue action. Setting the ready
        // flag makes checkFontsAndAttemptImport skip the font checks and submit straight away.
        if (intent.getBooleanExtra("IGNORE_FONTS", false))
            userPrefs.putBoolean("prefsKeyPdfReadyForSubmissionForUrl_$url", true)

        // A locally known format skips validation; otherwise validateProjectCallback must supply a
        // project with a format before font checking can start.
        if (project.findProjectFormat != null) {
            val format = project.findProjectFormat!!

            // Without a retry intent from the caller, retrying restarts this service with the url
            // as "item".
            checkFontsAndAttemptImport(
                userPrefs,
                currentUserId,
                currentUserToken,
                currentUserHash,
                name,
                url,
                pageCount,
                format,
                retryIntent ?: createIntent(this, PdfImportService::class.java, "item" to url)
            )
        } else
            validateProjectCallback(this, project) {
                // A null project, or one still lacking a format, ends the import with a failure
                // message.
                if (it != null && it.findProjectFormat != null) {
                    val format = it.findProjectFormat!!

                    checkFontsAndAttemptImport(
                        userPrefs,
                        currentUserId,
                        currentUserToken,
                        currentUserHash,
                        name,
                        url,
                        pageCount,
                        format,
                        retryIntent ?: createIntent(this, PdfImportService::class.java, "item" to url)
                    )
                } else {
                    // The body text depends on connectivity: "try again soon" when online, "check
                    // your connection" when offline.
                    notifyFromResource(
                        retryIntent ?: createIntent(this, PdfImportService::class.java, "item" to url),
                        url,
                        getStringRes(
                            if (isOnline(this))
                                R.string.please_try_again_soon
                            else
                                R.string.please_check_your_internet_connection_and_try_again
                        ),
                        R.string.terrible_failure
                    )
                }
            }
    }

    /**
     * Runs the font stage for one url. It returns early if the upload is cancelled, and submits at
     * once if the ready flag is set. Otherwise it reuses cached font lists, or asks the parser for
     * them through "checkfonts". Setting fallback switches parser_type to "fallback".
     * fallbackAfterAddFonts only changes the progress values shown.
     */
    fun checkFontsAndAttemptImport(
        prefs: SharedPreferences,
        userId: String,
        userToken: String,
        userHash: String,
        name: String,
        url: String,
        pageCount: Int,
        format: FormatItem,
        retryIntent: Intent,
        fallback: Boolean = false,
        fallbackAfterAddFonts: Boolean = false
    ) {
        if (cancelUpload(url))
            return

        // The ready flag is set by IGNORE_FONTS or by an earlier pass through
        // syncFontsAndAttemptImport, and skips all font work.
        if (prefs.getBoolean("prefsKeyPdfReadyForSubmissionForUrl_$url")) {
            submitPdfForImport(prefs, userId, userToken, userHash, name, url, pageCount, format, retryIntent)
            return
        }

        val parserType = if (fallback) "fallback" else "main"
        logInfo("IMPORT check fonts with parser type: $parserType")
        // This builder is passed to syncFontsAndAttemptImport, which adds more fields to it for
        // the "addserverfonts" request. That request therefore carries these base fields,
        // including parser_type.
        val params = FormBody.Builder()
            .add("token", userToken)
            .add("hash", userHash)
            .add("pdf_file", url)
            .add("user_type", if (isCompanyOrPdfUnlocked) "premium" else "free")
            .add("client", "dorderio")
            .add("parser_type", parserType)

        // All four lists are written together after a successful check, so their presence means
        // the check already ran and no request is needed. The linked-fonts flag is not part of
        // this test.
        if (prefs.contains("prefsKeyPdfNotEmbeddedFontsForUrl_$url") &&
            prefs.contains("prefsKeyPdfMissingFontsForUrl_$url") &&
            prefs.contains("prefsKeyPdfPresentFontsForUrl_$url") &&
            prefs.contains("prefsKeyPdfEquivalentFontsForUrl_$url")
        ) {
            syncFontsAndAttemptImport(
                prefs, userId, userToken, userHash, name, url, pageCount, format, retryIntent, fallback, fallbackAfterAddFonts, params,
                prefs.getObject("prefsKeyPdfNotEmbeddedFontsForUrl_$url", object : TypeToken<MutableList<String>>() {}),
                prefs.getObject("prefsKeyPdfMissingFontsForUrl_$url", object : TypeToken<MutableList<String>>() {}),
                prefs.getObject("prefsKeyPdfPresentFontsForUrl_$url", object : TypeToken<MutableList<String>>() {}),
                JSONObject(prefs.getString("prefsKeyPdfEquivalentFontsForUrl_$url"))
            )
        } else {
            // The progress value is 20 on the first run, 30 on the fallback parser, and 70 after a
            // fallback triggered by adding fonts.
            notifyUploadSuccess(
                url,
                getStringWithArgs(R.string.checking_fonts_for_s, name),
                progress = if (fallbackAfterAddFonts) 70 else if (fallback) 30 else 20,
                supportsParallelUploads = true
            )

            FirestarterK<JSONObject>(this, "checkfonts", params.build(), ServerUrls.parserUrl(), true) { result ->
                fun parseJsonStringList(array: JSONArray): MutableList<String> {
                    val list = ArrayList<String>()
                    for (i in 0 until array.length())
                        array.optNonEmptyStringAt(i)?.takeIf { it !in list }?.let { list.add(it) }
                    return list
                }

                // Cancellation is checked again here because the reply can arrive long after the
                // request was sent.
                if (!cancelUpload(url)) {
                    val data = result.result

                    if (data != null) {
                        // A missing array is treated as empty, so a reply without any font arrays
                        // leads to the "images only" path.
                        val notEmbeddedInPdf = data.optJSONArray("not_embedded_in_pdf") ?: JSONArray()
                        val missingFonts = data.optJSONArray("missing_fonts") ?: JSONArray()
                        val presentFonts = data.optJSONArray("present_fonts") ?: JSONArray()

                        val notEmbeddedList = parseJsonStringList(notEmbeddedInPdf)
                        val missingList = parseJsonStringList(missingFonts)
                        val presentList = parseJsonStringList(presentFonts)

                        val openSourceEquivalents = data.optJSONObject("open_source_equivalents") ?: jo()

                        val isLinked = data.getBoolean("linked_fonts")

                        logInfo("IMPORT not_embedded_in_pdf: $notEmbeddedInPdf")
                        logInfo("IMPORT missing_fonts: $missingFonts")
                        logInfo("IMPORT present_fonts: $presentFonts")
                        logInfo("IMPORT open_source_equivalents: $openSourceEquivalents")
                        logInfo("IMPORT linked_fonts: $isLinked")

                        // Share of fonts found present. For example, 3 present, 1 missing and 0
                        // not embedded gives 3/4*100 = 75. A total of 0 is reported as -1.
                        val total = presentList.size + missingList.size + notEmbeddedList.size
                        val successRate =
                            if (total > 0) (presentList.size.toDouble() / total * 100).roundToInt() else -1

                        Analytics.logEvent("Check PDF fonts", mapOf("success_rate_percent" to successRate.toString()))

                        // All five values are written in one edit, so a later call finds either
                        // the complete cached set or none of it.
                        prefs.beginEdit()
                            .putSerialized("prefsKeyPdfNotEmbeddedFontsForUrl_$url", notEmbeddedList, object : TypeToken<List<String>>() {})
                            .putSerialized("prefsKeyPdfMissingFontsForUrl_$url", missingList, object : TypeToken<List<String>>() {})
                            .putSerialized("prefsKeyPdfPresentFontsForUrl_$url", presentList, object : TypeToken<List<String>>() {})
                            .putString("prefsKeyPdfEquivalentFontsForUrl_$url", openSourceEquivalents.toString())
                            .putBoolean("prefsKeyPdfLinkedFontsForUrl_$url", isLinked)
                            .commit()

                        syncFontsAndAttemptImport(prefs, userId, userToken, userHash, name, url, pageCount, format, retryIntent, fallback, fallbackAfterAddFonts, params, notEmbeddedList, missingList, presentList, openSourceEquivalents)
                    } else if (result.status == 415) {
                        notifyFromResource(
                            null,
                            url,
                            getStringWithArgs(R.string.failed_to_import_s, name),
                            R.string.unsupported_file_format,
                            FileAction.UPLOAD_OTHER
                        )
                    } else if (!fallback && isOnline(this) && result.status >= 500) {
                        checkFontsAndAttemptImport(prefs, userId, userToken, userHash, name, url, pageCount, format, retryIntent, fallback = true)
                    } else if (result.status == 503) {
                        handle503(retryIntent, url, name)
                    } else {
                        // Any other status ends with a retryable failure message.
                        notifyMessage(
                            retryIntent,
                            url,
                            getStringWithArgs(R.string.failed_to_import_s, name)
                        )
                    }
                }
            }
        }
    }

    /**
     * Decides the next step from the font lists. If all three lists are empty, the PDF is treated
     * as images only. Otherwise, after refreshing brand kit fonts and auto-mapping, it either
     * submits because fonts are ready, uploads the unreplaced present fonts through
     * "addserverfonts" if both the swapped and real flags are stored, or asks the user for input.
     */
    fun syncFontsAndAttemptImport(
        prefs: SharedPreferences,
        userId: String,
        userToken: String,
        userHash: String,
        name: String,
        url: String,
        pageCount: Int,
        format: FormatItem,
        retryIntent: Intent,
        fallback: Boolean,
        fallbackAfterAddFonts: Boolean,
        params: FormBody.Builder,
        notEmbeddedFonts: MutableList<String>,
        missingFonts: MutableList<String>,
        presentFonts: MutableList<String>,
        openSourceEquivalents: JSONObject
    ) {
        // With no fonts of any kind, the user is asked whether to continue without editable text.
        if (presentFonts.isEmpty() && missingFonts.isEmpty() && notEmbeddedFonts.isEmpty()) {
            // putExtra changes retryIntent itself. The continue action reruns the upload with
            // IGNORE_FONTS, which marks the url ready and skips this method.
            val contentIntent = makeCancelServiceIntent(url, retryIntent.putExtra("IGNORE_FONTS", true))

            notifyFromResource(
                null,
                url,
                getStringRes(R.string.pdf_contains_images_only),
                R.string.text_elements_wont_be_editable,
                FileAction.CONTINUE,
                contentIntent
            ) {
                it.addNotificationAction(R.drawable.ic_send_24dp, R.string.action_continue, contentIntent)
            }
        } else {
            // The progress value is 40 normally, or 80 after a fallback triggered by adding fonts.
            notifyUploadSuccess(
                url,
                getStringWithArgs(R.string.checking_fonts_for_s, name),
                progress = if (fallbackAfterAddFonts) 80 else 40,
                supportsParallelUploads = true
            )

            // Brand kit fonts are fetched before mapping, so autoMapFonts and the readiness check
            // see the current list.
            BrandKitContext.current().fetchAssets(BrandKitAssetType.FONT, this) { success ->
                if (!cancelUpload(url)) {
                    if (!success) {
                        notifyFromResource(
                            retryIntent,
                            url,
                            getStringWithArgs(R.string.failed_to_import_s, name),
                            R.string.could_not_access_your_brand_kit
                        )
                    } else {
                        val hasAllRights = currentUserPrefs.getBoolean("prefsKeyHasAllFuturePdfFontsRights")
                        // The replacement map persists per url, so mappings from earlier runs are
                        // kept. An empty map is used when none is stored.
                        val fontReplaceString = prefs.getString("prefsKeyPdfFontReplaceMapForUrl_$url", "{}")!!
                        val fontReplaceMap = JSONObject(fontReplaceString)
                        // A present font counts as unsafe when the server listed an open source
                        // equivalent for it.
                        val unsafeFonts = presentFonts.filterTo(ArrayList()) { openSourceEquivalents.has(it) }

                        // Both lists shrink here: names that now have a replacement are removed
                        // from missingFonts and from unsafeFonts.
                        autoMapFonts(missingFonts, fontReplaceMap)
                        autoMapFonts(unsafeFonts, fontReplaceMap)

                        // An empty map is never stored, so importIntoProject only sends a
                        // replacement map when at least one mapping exists.
                        if (fontReplaceMap.length() > 0)
                            prefs.putString("prefsKeyPdfFontReplaceMapForUrl_$url", fontReplaceMap.toString())

                        // Real fonts apply when every missing font is mapped, or when the user
                        // holds rights to all future fonts and none are missing from the PDF's
                        // embedding. This code only ever sets the flag to true.
                        if (missingFonts.isEmpty() || (hasAllRights && notEmbeddedFonts.isEmpty()))
                            prefs.putBoolean("prefsKeyPdfRealFontsForUrl_$url", true)

                        // With no unsafe fonts left, swapping is recorded as off. Otherwise any
                        // stored value is left unchanged.
                        if (unsafeFonts.isEmpty())
                            prefs.putBoolean("prefsKeyPdfSwappedFontsForUrl_$url", false)

                        prefs.putObject("prefsKeyPdfUnsafeFontsForUrl_$url", unsafeFonts.toList(), object : TypeToken<List<String>>() {})

                        val canAutoImportSwapped = prefs.getBoolean("prefsKeyPdfSwappedFontsForUrl_$url")

                        // These are the present fonts without a replacement, which would have to
                        // be added to the brand kit.
                        val addFontsList = presentFonts.filter { !fontReplaceMap.has(it) }

                        logInfo("IMPORT fontReplaceMap: $fontReplaceMap")
                        logInfo("IMPORT missingFonts: ${missingFonts.joinToString(", ")}")
                        logInfo("IMPORT unsafeFonts: ${unsafeFonts.joinToString(", ")}")

                        // Swapped fonts only count as ready when every open source equivalent is already in the brand kit
                        val fontsReady = missingFonts.isEmpty() && (
                                addFontsList.isEmpty() || (
                                        canAutoImportSwapped &&
                                                unsafeFonts.map { openSourceEquivalents.getJSONObject(it).getString("alt_name") }
                                                    .all { googleFontName ->
                                                        BrandKitContext.current().brandKitFonts!!.any {
                                                            it.name?.equals(googleFontName, ignoreCase = true) == true
                                                        }
                                                    }
                                        )
                                )

                        // Example: missing is empty, addFontsList is ["X"], swapping is allowed,
                        // and X's alt_name "Lato" matches a brand kit font named "lato". The fonts
                        // count as ready, so the url is marked ready and submitted. If any missing
                        // font remains, the result is never ready.
                        if (fontsReady) {
                            prefs.putBoolean("prefsKeyPdfReadyForSubmissionForUrl_$url", true)

                            submitPdfForImport(prefs, userId, userToken, userHash, name, url, pageCount, format, retryIntent)
                        } else if (prefs.contains("prefsKeyPdfSwappedFontsForUrl_$url") &&
                            prefs.contains("prefsKeyPdfRealFontsForUrl_$url")
                        ) {
                            // This branch runs only when both the swapped and real flags are
                            // stored for this url. The present fonts without a replacement are
                            // sent to the parser along with the brand kit font endpoint. The
                            // progress value is 60, or 85 after a fallback.
                            notifyUploadSuccess(
                                url,
                                getStringWithArgs(R.string.checking_fonts_for_s, name),
                                progress = if (fallbackAfterAddFonts) 85 else 60,
                                supportsParallelUploads = true
                            )

                            val addFonts = addFontsList.toJsonWithType(object : TypeToken<List<String>>() {})
                            logInfo("IMPORT addserverfonts, was_swapped=$canAutoImportSwapped: $addFonts")

                            // These fields are added to the same builder that carries the base
                            // check-fonts fields.
                            params
                                .add("library_api", BrandKitContext.current().apiBase() + BrandKitAssetType.FONT.buildEndpoint(BrandKitContext.current().isCompany))
                                .add("fonts", addFonts)
                                .add("was_swapped", if (canAutoImportSwapped) "y" else "n")

                            FirestarterK<JSONObject>(this, "addserverfonts", params.build(), ServerUrls.parserUrl(), true) { result ->
                                if (!cancelUpload(url)) {
                                    // On success, brand kit fonts are fetched again so the newly
                                    // added fonts are in the list before the url is marked ready
                                    // and submitted.
                                    if (result.result != null) {
                                        notifyUploadSuccess(
                                            url,
                                            getStringWithArgs(R.string.checking_fonts_for_s, name),
                                            progress = if (fallbackAfterAddFonts) 90 else 80,
                                            supportsParallelUploads = true
                                        )

                                        BrandKitContext.current().fetchAssets(BrandKitAssetType.FONT, this) { fetched ->
                                            if (!fetched) {
                                                notifyFromResource(
                                                    retryIntent,
                                                    url,
                                                    getStringWithArgs(R.string.failed_to_import_s, name),
                                                    R.string.could_not_access_your_brand_kit
                                                )
                                            } else {
                                                prefs.putBoolean("prefsKeyPdfReadyForSubmissionForUrl_$url", true)

                                                submitPdfForImport(prefs, userId, userToken, userHash, name, url, pageCount, format, retryIntent)
                                            }
                                        }
                                    } else if (!fallback && isOnline(this) && result.status >= 500) {
                                        // A 5xx reply restarts the font stage with both fallback
                                        // flags set. The font lists are cached, so checkfonts is
                                        // skipped and this method runs again with parser_type set
                                        // to "fallback" and the higher progress values.
                                        checkFontsAndAttemptImport(prefs, userId, userToken, userHash, name, url, pageCount, format, retryIntent, true, true)
                                    } else if (result.status == 503) {
                                        // A 503 here is reached only in fallback mode or when
                                        // offline.
                                        handle503(retryIntent, url, name)
                                    } else {
                                        notifyFromResource(
                                            retryIntent,
                                            url,
                                            getStringWithArgs(R.string.failed_to_import_s, name),
                                            R.string.could_not_access_your_brand_kit
                                        )
                                    }
                                }
                            }
                        } else {
                            // User input is required to proceed
                            val contentIntent = PendingIntent.getActivity(
                                this,
                                NotificationService.notificationId(url),
                                createIntent(this, PdfImportActivity::class.java, "item" to url),
                                pendingIntentFlags
                            )

                            // The notification is indeterminate and opens PdfImportActivity, which
                            // is where the user supplies the missing font choices.
                            notifyUploadStatus(
                                url,
                                getStringWithArgs(R.string.action_required_to_import_s, name),
                                null,
                                FileAction.REPLACE_MISSING_FONTS,
                                contentIntent,
                                isIndeterminate = true
                            ) {
                                it.addNotificationAction(R.drawable.ic_picture_as_pdf_24dp, R.string.replace_missing_fonts, contentIntent)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the final "receive" request built by importIntoProject and turns its status into a
     * notification. A 200 means the import is queued; 503 and 429 get their own handling, and any
     * other status gets a retryable failure.
     */
    fun receiveImportedPdf(prefs: SharedPreferences, params: FormBody.Builder, name: String, url: String, retryIntent: Intent) {
        FirestarterK<JSONObject>(this, "receive", params.build(), ServerUrls.parserUrl(), true) { result ->
            when (result.status) {
                200 -> {
                    // Success clears the first-503 timestamp, so the next run of 503s starts a new
                    // 30-minute window.
                    defaultPreferences().remove("prefsKeyFirstParser503SinceLastSuccess")

                    handleImportSubmitted(url)

                    // A missing result or queue_size counts as a queue of 0.
                    val queueSize = result.result?.optInt("queue_size") ?: 0

                    logInfo("IMPORT QUEUE: $queueSize")

                    // Only non-premium users get an upgrade action next to the queue message.
                    val upgradeIntent =
                        if (!isCompanyOrPdfUnlocked) {
                            PendingIntent.getActivity(
                                this,
                                NotificationService.notificationId(url),
                                createIntent(this, UpgradeActivity::class.java, "argReason" to "Import faster", "item" to NotificationService.notificationId(url)),
                                pendingIntentFlags
                            )
                        } else null

                    notifyUploadStatus(
                        url,
                        getServerBusyMessage(queueSize),
                        getStringWithArgs(R.string.processing_s, name),
                        if (upgradeIntent != null) FileAction.UPGRADE_PROCESSING else null,
                        upgradeIntent,
                        supportsParallelUploads = true
                    ) {
                        if (upgradeIntent != null)
                            it.addNotificationAction(R.drawable.ic_trending_up_24dp, R.string.upgrade_for_faster_processing, upgradeIntent)
                    }
                }
                503 -> handle503(retryIntent, url, name)
                429 -> {
                    // Dropping the project link makes the next submitPdfForImport create a new
                    // design instead of reusing this one.
                    prefs.remove("prefsKeyPdfProject_$url")

                    notifyMessage(
                        retryIntent,
                        url,
                        getStringWithArgs(R.string.failed_to_import_s, name)
                    )
                }
                else -> notifyMessage(
                    retryIntent,
                    url,
                    getStringWithArgs(R.string.failed_to_import_s, name)
                )
            }
        }
    }

    /**
     * Builds the "receive" form from the flags, lists and maps stored earlier for this url, plus
     * any bleed and slug stored for the file path. Premium users send it at once; other users send
     * it only after a credit check.
     */
    fun importIntoProject(
        projectId: String,
        prefs: SharedPreferences,
        userId: String,
        userToken: String,
        userHash: String,
        name: String,
        url: String,
        pageCount: Int,
        unit: String,
        retryIntent: Intent
    ) {
        // These flags were set by the font stage, and each is sent as "y" or "n".
        var isLinked = prefs.getBoolean("prefsKeyPdfLinkedFontsForUrl_$url")
        var realFonts = prefs.getBoolean("prefsKeyPdfRealFontsForUrl_$url")
        val wasSwapped = prefs.getBoolean("prefsKeyPdfSwappedFontsForUrl_$url")

        // Bleed and slug are stored per file path, not per url, so the path stored for the url is
        // looked up first.
        val path = prefs.getString("prefsKeyPdfFilePathForUrl_$url")
        // A missing value, "{}", or a parse error all give an empty RectF, whose zero sides mean
        // no bleed is sent.
        val bleed = try {
            val string = prefs.getString("prefsKeyPdfBleedForPath_$path", null)
            if (string != null && string != "{}") string.fromJson(object : TypeToken<RectF>() {}) else null
        } catch (e: Throwable) {
            logThrowable(6, e)
            null
        } ?: RectF()
        val slug = try {
            val string = prefs.getString("prefsKeyPdfSlugForPath_$path", null)
            if (string != null && string != "{}") string.fromJson(object : TypeToken<RectF>() {}) else null
        } catch (e: Throwable) {
            logThrowable(6, e)
            null
        } ?: RectF()

        val userType = if (isCompanyOrPdfUnlocked) "premium" else "free"
        val importRequest = FormBody.Builder()
            .add("user_id", userId)
            .add("token", userToken)
            .add("hash", userHash)
            .add("pdf_file", url)
            .add("project_id", projectId)
            .add("linked_fonts", if (isLinked) "y" else "n")
            .add("real_fonts", if (realFonts) "y" else "n")
            .add("was_swapped", if (wasSwapped) "y" else "n")
            .add("user_type", userType)
            .add("library_api", BrandKitContext.current().apiBase() + BrandKitAssetType.FONT.buildEndpoint(BrandKitContext.current().isCompany))
            .add("environment", ServerUrls.environmentName)
            .add("client", "dorderio")
            .add("parser_type", "main")

        logInfo("IMPORT pdf_file=${url.toDisplayUrl()}, project_id=$projectId, linked_fonts=$isLinked, real_fonts=$realFonts, was_swapped=$wasSwapped, user_type=$userType")

        // player_id is added only when an id is available.
        getOneSignalPlayerId()?.let { playerId ->
            importRequest.add("player_id", playerId)
        }

        // Without real fonts, the server gets the stored present-font list. With real fonts, it
        // gets the replacement map, if one was stored.
        if (!realFonts) {
            val presentFonts = prefs.getString("prefsKeyPdfPresentFontsForUrl_$url")

            importRequest.add("present_fonts", presentFonts)
            logInfo("IMPORT present_fonts=$presentFonts")
        } else if (prefs.contains("prefsKeyPdfFontReplaceMapForUrl_$url")) {
            val serverReplaceMap = prefs.getString("prefsKeyPdfFontReplaceMapForUrl_$url")

            importRequest.add("font_replacement_map", serverReplaceMap)
            logInfo("IMPORT font_replacement_map=$serverReplaceMap")
        }

        // Bleed is sent only when all four sides are positive. For example, left, top and right of
        // 3 with a bottom of 0 sends nothing.
        if (bleed.left > 0 && bleed.top > 0 && bleed.right > 0 && bleed.bottom > 0) {
            val bleedJsonString = jo()
                .put("size", JSONObject(bleed.toJsonString()))
                .put("unit", unit)
                .put("type", "auto")
                .toString()
            importRequest.add("bleed", bleedJsonString)
            logInfo("IMPORT bleed $bleedJsonString")
        }

        // The same rule applies to slug: every side must be above zero.
        if (slug.left > 0 && slug.top > 0 && slug.right > 0 && slug.bottom > 0) {
            val slugJsonString = jo()
                .put("size", JSONObject(slug.toJsonString()))
                .put("unit", unit)
                .put("type", "auto")
                .toString()
            importRequest.add("slug", slugJsonString)
            logInfo("IMPORT slug $slugJsonString")
        }

        // Premium users skip the credit check.
        if (isCompanyOrPdfUnlocked)
            receiveImportedPdf(prefs, importRequest, name, url, retryIntent)
        else {
            fetchCredit {
                // One credit covers up to 10 pages, rounded up. For example, 25 pages need 3
                // credits, 10 pages need 1, and 0 pages need 0.
                val pagesInChunks = ceil(pageCount / 10.0).toInt()

                // A null credit count means the balance could not be fetched, so the import stops
                // with a retryable message.
                if (it == null) {
                    notifyMessage(
                        retryIntent,
                        url,
                        getStringRes(R.string.could_not_verify_available_credits)
                    )
                } else if (it < pagesInChunks) {
                    // With too few credits, the message states the required count and offers a
                    // buy-credits button.
                    notifyMessage(
                        retryIntent,
                        url,
                        getStringWithArgs(R.string.oops_you_dont_have_enough_credits_to_import_this_pdf, 30),
                        getStringRes(R.string.sorry) + ' ' + getStringWithArgs(R.string.required_d, pagesInChunks),
                        FileAction.BUY_CREDITS
                    ) { builder ->
                        val buyCreditsIntent = PendingIntent.getActivity(
                            this,
                            NotificationService.notificationId(url),
                            createIntent(this, CreditPacksActivity::class.java, "argReason" to "Submit PDF import"),
                            pendingIntentFlags
                        )
                        builder.addNotificationAction(R.drawable.ic_lock_24dp, R.string.buy_credits, buyCreditsIntent)
                    }
                } else {
                    // Enough credits: the same request is sent as for premium users.
                    receiveImportedPdf(prefs, importRequest, name, url, retryIntent)
                }
            }
        }
    }

    /**
     * Shows an indeterminate "submitting" notification, then imports into the project already
     * linked to this url. If none is linked, it first creates an empty design with the matched
     * format and makes sure its name equals the file name, then links it and imports. format.unit
     * must be non-null on every path.
     */
    fun submitPdfForImport(prefs: SharedPreferences, userId: String, userToken: String, userHash: String, name: String, url: String, pageCount: Int, format: FormatItem, retryIntent: Intent) {
        notifyUploadSuccess(
            url,
            getStringWithArgs(R.string.submitting_s, name),
            isIndeterminate = true
        )

        // A link exists when an earlier run created the project, unless a 429 reply removed it.
        if (prefs.contains("prefsKeyPdfProject_$url")) {
            val linkedProjectId = prefs.getString("prefsKeyPdfProject_$url")

            importIntoProject(linkedProjectId, prefs, userId, userToken, userHash, name, url, pageCount, format.unit!!, retryIntent)
        } else {
            val editData = jo()
                .put("name", name)

            // A format id of 0 is sent as a custom format with explicit width, height and unit, in
            // place of a format id.
            if (format.id != 0L)
                editData.put("format", format.id)
            else
                editData.put("custom_format", JSONObject()
                    .put("width", format.width)
                    .put("height", format.height)
                    .put("unit", format.unit)
                )

            logInfo("Creating empty PDF from auto matched format $editData")

            val body = editData.jsonToRequestBody()

            // Creates an empty PDF design under the current company, and expects encoded_id in the
            // reply.
            FirestarterK<JSONObject>(this, "api/brand/companies/%1\$s/designs?pdf&empty".format(getCompanyIdForApi()), body) { result ->
                val data = result.result

                // A reply without encoded_id ends with a retryable failure.
                if (data != null && data.has("encoded_id")) {
                    val projectId = data.getString("encoded_id")

                    currentUserPrefs.putBoolean("userPrefsKeyProjectCreatedWithoutOpening_$projectId", true)

                    val nameAfterCreation = data.optNonEmptyString("name")

                    // The link is saved only once the design's name matches the file name. When
                    // the returned name differs or is missing, a PATCH sets the name first.
                    if (nameAfterCreation == name) {
                        saveProjectForUrl(prefs, projectId, url)

                        importIntoProject(projectId, prefs, userId, userToken, userHash, name, url, pageCount, format.unit!!, retryIntent)
                    } else {
                        val joProject = jo().put("name", name)

                        FirestarterK<JSONObject>(
                            this,
                            "brand/companies/%1\$s/designs/%2\$s".format(getCompanyIdForApi(), projectId),
                            joProject.jsonToRequestBody(),
                            ServerUrls.apiUrl(),
                            method = MethodType.PATCH
                        ) { fixNameResult ->
                            if (fixNameResult.status == 200) {
                                saveProjectForUrl(prefs, projectId, url)

                                importIntoProject(projectId, prefs, userId, userToken, userHash, name, url, pageCount, format.unit!!, retryIntent)
                            } else {
                                // The logged failure text depends on whether the server returned a
                                // different name or none at all.
                                val failureMessage = if (nameAfterCreation != null) {
                                    logWarning("Failed to import PDF because the returned 'name' ($nameAfterCreation) doesn't match the PDF file name ($name) and trying to fix the name failed with status ${fixNameResult.status} - ${fixNameResult.result}")
                                    "Failed to import PDF because the returned 'name' doesn't match the PDF file name and trying to fix the name failed with status ${fixNameResult.status} - ${fixNameResult.result}"
                                } else
                                    "Failed to import PDF because no 'name' was returned and trying to fix the name failed with status ${fixNameResult.status} - ${fixNameResult.result}"

                                logException(Exception(failureMessage))

                                // The user sees the usual retryable failure message, while the
                                // details go only to the exception log.
                                notifyMessage(
                                    retryIntent,
                                    url,
                                    getStringWithArgs(R.string.failed_to_import_s, name)
                                )
                            }
                        }
                    }
                } else {
                    notifyMessage(
                        retryIntent,
                        url,
                        getStringWithArgs(R.string.failed_to_import_s, name)
                    )
                }
            }
        }
    }
}
