/*
 * Keeps the app's shared in-memory data in one process-wide object: format sections, filters,
 * brand kit lists, project and folder lists, paginations, profiles and per-key results. Several
 * values load lazily from preferences on their first read. Their keys carry the active company key
 * and the environment suffix, and setters write non-empty values back. Most collections are
 * concurrent or copy-on-write, so readers and writers on different threads can share them. clear()
 * wipes the in-memory state. setUserDetails() normalizes and stores profile details and, for the
 * current user's preferences, updates language, country, name, picture and app locale.
 */
package com.dorderio.app.model

import android.content.SharedPreferences
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.applyDefaultLocale
import com.dorderio.app.utilities.forEachJsonObject
import com.dorderio.app.utilities.getActiveCompanyKey
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.isBrandedFlavor
import com.dorderio.app.utilities.isNonDefaultCompany
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.locale
import com.dorderio.app.utilities.localeFor
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.app.utilities.mergeFormatIds
import com.dorderio.app.utilities.postLocale
import com.dorderio.app.utilities.setAppLocale
import com.dorderio.app.utilities.toMultiMap
import com.dorderio.core.util.getNormalizedLanguage
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.toLowerCaseUs
import com.dorderio.core.util.toUpperCaseUs
import com.google.gson.reflect.TypeToken
import app.display.gson
import com.dorderio.core.base.ScreenNames
import app.display.cacheDirectory
import app.display.getLong
import com.dorderio.core.util.getObject
import app.display.getPreferences
import app.display.getString
import app.display.putObject
import app.display.putString
import app.display.removePreference
import app.dialogs.Hosts as ServerUrls
import app.model.AddressSuggestion
import app.model.AppInfo
import app.model.BrandKitColor
import app.model.BrandKitItem
import app.model.Category
import app.model.Campaign
import app.model.Company
import app.model.FolderAsset
import app.model.FontFamily
import app.model.Format
import app.model.FormatSection
import app.model.Group
import app.model.IconAsset
import com.dorderio.app.model.IncentiveHelper
import app.model.LogoAsset
import app.model.NavigationItem
import app.model.PaginationData
import app.model.Region
import app.model.ScheduledPost
import app.model.SizeHolder
import app.model.TeamMember
import app.model.TextAsset
import app.model.VideoAsset
import java.io.File
import java.util.Stack
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import app.core.logThrowable
import org.json.JSONArray
import org.json.JSONObject

object Cache {
    /**
     * Gson loses generic types at runtime, so these TypeToken subclasses carry the list types for
     * getObject and putObject; the save token for more formats names CopyOnWriteArrayList, the
     * type setMoreFormats() actually writes.
     */
    class FormatsTypeToken : TypeToken<MutableList<FormatSection>>()
    class FormatsSaveTypeToken : TypeToken<MutableList<FormatSection>>()
    class MoreFormatsTypeToken : TypeToken<List<FormatSection>>()
    class MoreFormatsSaveTypeToken : TypeToken<CopyOnWriteArrayList<FormatSection>>()

    /**
     * These filter lists are not touched by clear(), so they survive a reset; allFilters feeds
     * filteredEntries and getSortedFilters().
     */
    var sizeFilters: MutableList<Category> = CopyOnWriteArrayList()
    var allFilters: MutableList<Category> = CopyOnWriteArrayList()

    /** The business categories with their subcategories, where an industry alias is looked up. */
    val filteredEntries: List<Category> get() = allFilters.flatMap { listOf(it) + it.subcategories.orEmpty() }
    /**
     * User and company maps by id, in pairs; clear() empties every one of them.
     */
    var userSwatchesById: MutableMap<Long, List<FolderAsset>> = ConcurrentHashMap()
    var companySwatchesById: MutableMap<Long, List<FolderAsset>> = ConcurrentHashMap()
    var userImagesById: MutableMap<Long, List<BrandKitImage>> = ConcurrentHashMap()
    var companyImagesById: MutableMap<Long, List<BrandKitImage>> = ConcurrentHashMap()
    var userFontsById: MutableMap<Long, List<LogoAsset>> = ConcurrentHashMap()
    var companyFontsById: MutableMap<Long, List<LogoAsset>> = ConcurrentHashMap()
    var userContentById: MutableMap<Long, List<IconAsset>> = ConcurrentHashMap()
    var companyContentById: MutableMap<Long, List<IconAsset>> = ConcurrentHashMap()
    var userPalettesById: MutableMap<Long, MutableList<VideoAsset>> = ConcurrentHashMap()
    var companyPalettesById: MutableMap<Long, MutableList<VideoAsset>> = ConcurrentHashMap()
    var userVideosById: MutableMap<Long, List<TextAsset>> = ConcurrentHashMap()
    var companyVideosById: MutableMap<Long, List<TextAsset>> = ConcurrentHashMap()

    /**
     * A null list here means never set; clear() empties a set list but keeps the reference, so a
     * list that was set stays non-null after a reset.
     */
    var userBrandKitFonts: MutableList<BrandKitFont>? = null
    var companyBrandKitFonts: MutableList<BrandKitFont>? = null

    var userBrandKitColors: MutableList<BrandKitColor>? = null
    var companyBrandKitColors: MutableList<BrandKitColor>? = null

    var userBrandKitPalettes: MutableList<BrandKitPalette>? = null
    var companyBrandKitPalettes: MutableList<BrandKitPalette>? = null

    var userBrandKitContents: MutableList<BrandKitContent>? = null
    var companyBrandKitContents: MutableList<BrandKitContent>? = null

    var userBrandKitAssets: MutableList<FontFamily>? = null
    var companyBrandKitAssets: MutableList<FontFamily>? = null

    var userBrandKitAssetsByType: MutableMap<String, List<BrandKitItem>>? = null
    var companyBrandKitAssetsByType: MutableMap<String, List<BrandKitItem>>? = null

    /**
     * Only setTemplates() assigns this, always as a copy-on-write list or null.
     */
    var templates: MutableList<AppInfo>? = null
        private set
    /**
     * Backing value for companies; null means not yet read, and getCompanies() then tries
     * preferences.
     */
    private var companyList: List<Company>? = null
    var scheduledPosts: MutableList<ScheduledPost>? = null
        private set
    /**
     * Backing value for unitFilter; getUnitFilter() ignores it in the branded flavor.
     */
    private var unitFilterValue: UnitFilter? = null
    private var memberPermissionsValue: JSONObject? = null
    val defaultScreens = listOf(ScreenNames.toDisplayName(Screen.USER_PROJECTS))
    /**
     * An empty backing list counts as not loaded, so getMoreFormats() and formatSections reread
     * preferences on every access while it stays empty.
     */
    private var moreFormatList: List<FormatSection> = CopyOnWriteArrayList()
    private var formatList: List<FormatSection> = CopyOnWriteArrayList()
    /**
     * JvmField exposes these lists to Java as plain static fields with no getter.
     */
    @JvmField
    var teams: MutableList<Region> = CopyOnWriteArrayList()
    @JvmField
    var workspaces: MutableList<Group> = CopyOnWriteArrayList()

    /**
     * The JvmName renames the generated getter so it does not clash with the explicit
     * getCompanies() function. Assigning here changes memory only and never writes preferences.
     */
    var companies: List<Company>?
        @JvmName("companiesOrStored") get() = getCompanies()
        set(value) { companyList = value }

    /**
     * Reads and writes go through formatSections, so its lazy loading and persistence apply.
     */
    var formats: List<FormatSection>
        get() = formatSections
        set(value) { formatSections = value }

    /**
     * The same JvmName renaming as companies, for the same reason, applies to the other getters
     * below.
     */
    val moreFormats: List<FormatSection>
        @JvmName("moreFormatsOrStored") get() = getMoreFormats()

    var unitFilter: UnitFilter?
        @JvmName("unitFilterOrDefault") get() = getUnitFilter()
        set(value) { unitFilterValue = value }

    val memberPermissions: JSONObject?
        @JvmName("memberPermissionsOrStored") get() = getMemberPermissions()

    val printSizes: Map<String, List<Size>>
        @JvmName("printSizesOrStored") get() = getPrintSizes()

    /** The cached project lists, by key. */
    val projects get() = projectsByKey

    /** The licensed assets of the user and of the company, by licence id; null until fetched. */
    var userMediaByLicenseId: MutableMap<String, MutableList<BrandKitItem>>? = null
    var companyMediaByLicenseId: MutableMap<String, MutableList<BrandKitItem>>? = null

    /** The licensed assets of both, the company's winning for a licence both hold. */
    fun allMediaByLicenseId(): Map<String, List<BrandKitItem>> = (userMediaByLicenseId ?: emptyMap()) + (companyMediaByLicenseId ?: emptyMap())

    /**
     * Builds a new merged map on every read, so callers get a snapshot, not a live view.
     */
    val ownedLicenses get() = allMediaByLicenseId()

    val userDetails: Map<String, Collection<String>>?
        @JvmName("userDetailsOrNull") get() = getUserDetails()

    /**
     * Filled once by getPrintSizes(); clear() does not empty it, so print sizes stay after a
     * reset.
     */
    private var printSizeMap: MutableMap<String, MutableList<Size>> = ConcurrentHashMap()
    val sizeScales = mutableMapOf<String, Double>()
    @get:JvmName("versionedEndpointsMap")
    val versionedEndpoints = ConcurrentHashMap<String, String>()

    /**
     * Loads the endpoint map from preferences only while the in-memory map is empty, for the
     * current environment suffix. A stored {"a":"v2"} puts a→v2 into the map. A parse failure is
     * logged and leaves the map empty, so the next call retries.
     */
    fun getVersionedEndpoints(): Map<String, String> {
        if (versionedEndpoints.isEmpty()) {
            try {
                versionedEndpoints.putAll(
                    gson.fromJson(
                        getPreferences().getString("prefsKeyVersionedEndpointsCacheFor_" + getEnvironmentSuffix(), "{}"),
                        versionedEndpoints.javaClass
                    )
                )
            } catch (ex: Throwable) {
                logThrowable(6, ex)
            }
        }

        return versionedEndpoints
    }

    /**
     * Groups the stored print sizes by unit on the first call that finds the map empty. For
     * [{unit:"in",8.5×11},{unit:"in",11×17},{unit:"cm",…}], "in" maps to two sizes and "cm" to
     * one.
     */
    fun getPrintSizes(): Map<String, List<Size>> {
        if (printSizeMap.isEmpty()) {
            JSONArray(getPreferences().getString("prefsKeyPrintSizes", "[]")).forEachJsonObject {
                val unit = it.getString("unit")
                val size = Size(it.getDouble("width"), it.getDouble("height"))
                // add() returns a non-null Boolean whenever a list exists for the unit, so the run
                // block only creates a list for a unit seen for the first time.
                printSizeMap[unit]?.add(size) ?: run {
                    printSizeMap[unit] = mutableListOf(size)
                }
            }
        }

        return printSizeMap
    }

    val resultsByUrl: MutableMap<String, String> = ConcurrentHashMap()

    val idsCache: MutableList<Long> = CopyOnWriteArrayList()

    /**
     * Unlike its neighbours, this is a plain HashMap, not a concurrent map.
     */
    val boardsByKey: MutableMap<String, MutableList<ScheduledPost.Board>> = HashMap()
    /** The marketplace search providers with their collection specs. */
    val searchProviders = mutableMapOf<String, MutableList<String>>()

    val projectsByKey: MutableMap<String, MutableList<Project>> = ConcurrentHashMap()

    /** The lists of the projects screen, by cache key: [projectsByKey], which [cacheProjects] fills. */
    @Suppress("UNCHECKED_CAST")
    val projectLists get() = projectsByKey as MutableMap<String, MutableList<Campaign>>
    /**
     * clear() does not empty the paginations, media, address suggestions, integrations or
     * usedFreeSizeIds, so they outlive a reset.
     */
    val projectPaginations: MutableMap<String, ProjectsPagination> = ConcurrentHashMap()

    /** The integrations of the brand's content sources: a source name and the app key of its service. */
    val integrations: MutableList<Integration> = CopyOnWriteArrayList()

    /**
     * A plain class without generated equals, so two instances with the same fields are not equal.
     */
    class Integration(val source: String, val appKey: String)
    val foldersByKey: MutableMap<String, MutableList<NavigationItem>> = ConcurrentHashMap()
    /**
     * The navigation stack of each folder screen, kept beside the list cached for the same key in
     * foldersByKey.
     */
    val folderStacks: MutableMap<String, Stack<NavigationItem>> = ConcurrentHashMap()
    val generatedTemplatesByKey: MutableMap<String, MutableList<SizeHolder>> = ConcurrentHashMap()
    val mediaByKey: MutableMap<String, MutableList<Media>> = ConcurrentHashMap()
    /** The element pickers' lists, by key. */
    val elementsByKey: MutableMap<String, MutableList<MarketplaceItem>> = ConcurrentHashMap()
    val stringListsByKey: MutableMap<String, List<String>> = ConcurrentHashMap()
    val paginationsByKey: MutableMap<String, PaginationData> = ConcurrentHashMap()
    val profilesByUserId: MutableMap<String, JSONObject> = ConcurrentHashMap()
    /** The members of each shared workspace, by workspace id. */
    val workspaceUsers: MutableMap<Long, MutableList<TeamMember>> = ConcurrentHashMap()
    val addressSuggestionsByKey: MutableMap<String, MutableList<AddressSuggestion>> = ConcurrentHashMap()

    /**
     * Collects the Format entries of formatSections and then of the more-formats list, in that
     * order. [Format A, section S with B and C] gives [A, B, C].
     */
    fun getSections(): List<Format> {
        val sections = mutableListOf<Format>()

        for (section in getAllFormats()) {
            // Format sections are added as they are. Other sections add their nested formats,
            // flattening one level.
            if (section is Format) sections += section
            else sections += section.formats
        }

        return sections
    }

    /**
     * Reading both lists triggers their lazy loads; the sum is a new list.
     */
    fun getAllFormats() = formatSections + getMoreFormats()

    fun getSortedFilters(): List<Category> = allFilters.sortedWith(Category.comparator)

    fun reset(keepFormats: Boolean) = clear(keepFormats)

    /**
     * In-memory reset. Emptying the formats stores nothing, because empty values are not
     * persisted, so the next read of formatSections or getMoreFormats() reloads the stored copies.
     * setMemberPermissions(null) also removes the stored permissions, the one change here that
     * reaches preferences.
     */
    fun clear(keepFormats: Boolean) {
        projectsByKey.clear()
        foldersByKey.clear()
        folderStacks.clear()
        generatedTemplatesByKey.clear()
        elementsByKey.clear()
        stringListsByKey.clear()
        paginationsByKey.clear()
        profilesByUserId.clear()
        workspaceUsers.clear()
        resultsByUrl.clear()
        idsCache.clear()
        boardsByKey.clear()
        searchProviders.clear()
        sizeScales.clear()
        if (!keepFormats) {
            formatSections = emptyList()
            setMoreFormats(emptyList())
        }
        // Empties the list in place, keeping a non-null reference.
        scheduledPosts?.clear()
        setMemberPermissions(null)
        unitFilterValue = null
        userSwatchesById.clear()
        companySwatchesById.clear()
        userImagesById.clear()
        companyImagesById.clear()
        userFontsById.clear()
        companyFontsById.clear()
        userContentById.clear()
        companyContentById.clear()
        userPalettesById.clear()
        companyPalettesById.clear()
        userVideosById.clear()
        companyVideosById.clear()
        userBrandKitFonts?.clear()
        companyBrandKitFonts?.clear()
        userBrandKitColors?.clear()
        companyBrandKitColors?.clear()
        userBrandKitPalettes?.clear()
        companyBrandKitPalettes?.clear()
        userBrandKitContents?.clear()
        companyBrandKitContents?.clear()
        userBrandKitAssets?.clear()
        companyBrandKitAssets?.clear()
        userBrandKitAssetsByType?.clear()
        companyBrandKitAssetsByType?.clear()
        templates?.clear()
        // Set back to null, not emptied, so these read as not fetched again.
        userMediaByLicenseId = null
        companyMediaByLicenseId = null

        // Font state lives in Fonts, outside this object, and is reset with the rest.
        Fonts.fonts.clear()
        Fonts.supportedFonts.clear()
        Fonts.cachedFonts = listOf()
    }

    /**
     * Removes the generated-template lists keyed "GENERATED_TEMPLATES_<section key>", so section
     * key POSTER clears "GENERATED_TEMPLATES_POSTER". It then deletes the cached fonts.css in the
     * svgCache directory, which mkdirs() creates if absent.
     */
    fun clearGeneratedTemplates() {
        val keyFragment = "${Screen.GENERATED_TEMPLATES.name}_"
        getSections().forEach {
            generatedTemplatesByKey.remove(keyFragment + it.key)
        }

        val root = File(cacheDirectory, "svgCache").apply { mkdirs() }
        File(root, "fonts.css").delete()
    }

    /**
     * For a non-default company, the more-formats list must also be non-empty; for the default
     * company, formatSections alone decides.
     */
    fun hasFormatsToShow() = formatSections.isNotEmpty() && (!isNonDefaultCompany || getMoreFormats().isNotEmpty())

    /** The home screen's data is in: the formats it shows. */
    fun isReady() = hasFormatsToShow()

    val isLoaded: Boolean get() = isReady()

    /** The companies of the user; empty until they are loaded. */
    val companyData: List<Company> get() = companies.orEmpty()

    /** The paper size the user chose for printing, or null. */
    fun getPaperSize(): String? = com.dorderio.app.utilities.userPrefs.getString("paper_size", null)

    /** The video flavor's projects, which live on the device. */
    val videos: List<VideoProject>? get() = VideoProject.videoProjects

    /** The templates bought with the free size credit. */
    val usedFreeSizeIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    /**
     * True when no formats are loaded, or when more time than ServerUrls.formatsUpdateInterval has
     * passed since the update time stored for this company and environment. With a one-hour
     * interval and a stored time two hours ago, it returns true.
     */
    fun needsFormatsUpdate() = formatSections.isEmpty() ||
            System.currentTimeMillis() - getPreferences().getLong("prefsKeyLastFormatsUpdateFor_${getActiveCompanyKey()}${getEnvironmentSuffix()}") > ServerUrls.formatsUpdateInterval

    /**
     * Parses the stored company JSON once into memory. An empty stored string leaves null, and a
     * parse error is logged and leaves null, so either case retries on the next call.
     */
    fun getCompanies(): List<Company>? {
        if (companyList == null) {
            val jsonString = getPreferences().getString("prefsKeyCompaniesJsonString")

            if (jsonString.isNotEmpty()) {
                try {
                    val array = JSONArray(jsonString)
                    val list = ArrayList<Company>()
                    array.mapJsonArrayTo(list) { joCompany -> Company(joCompany) }
                    companyList = list
                } catch (ex: Throwable) {
                    logThrowable(6, ex)
                }
            }
        }

        return companyList
    }

    /**
     * Production and staging share the unsuffixed keys; any other host adds "_dev", which keeps
     * development data apart.
     */
    fun getEnvironmentSuffix() = if (ServerUrls.isProduction || ServerUrls.isStaging) "" else "_dev"

    fun keySuffix() = getEnvironmentSuffix()

    /**
     * On load, stored custom formats are dropped and the ids merged when the list is non-empty,
     * then the list is sorted by stored order. The stored copy is per company and environment, so
     * switching companies needs resetFormats() to reload.
     */
    var formatSections: List<FormatSection>
        get() {
            if (formatList.isEmpty()) {
                val name = "prefsKeyFormatsCacheFor_${getActiveCompanyKey()}${getEnvironmentSuffix()}"
                val userFormats = getPreferences().getObject<MutableList<FormatSection>>(name, FormatsTypeToken())

                userFormats.removeAll { it.key == "CUSTOM_FORMATS" }

                if (userFormats.isNotEmpty())
                    mergeFormatIds(userFormats)

                formatList = CopyOnWriteArrayList(userFormats.sortByStoredOrder(""))
            }

            return formatList
        }
        set(value) {
            // Stored ordering is applied only when signed in. An empty value is kept in memory
            // but does not overwrite the stored copy.
            val list = CopyOnWriteArrayList(if (value.isNotEmpty() && isNotLoggedIn()) value.sortByStoredOrder("") else value)

            if (list.isNotEmpty()) {
                val preferences = getPreferences()
                val name = "prefsKeyFormatsCacheFor_${getActiveCompanyKey()}${getEnvironmentSuffix()}"
                // Custom formats are left out of the stored copy
                val storedList = list.toMutableList()
                storedList.removeAll { it.key == "CUSTOM_FORMATS" }
                preferences.putObject(name, storedList, FormatsSaveTypeToken())
            }

            // Memory keeps any CUSTOM_FORMATS entries that the stored copy lacks, so they
            // disappear after resetFormats() or a restart.
            formatList = list
        }

    /**
     * Reads the stored permissions only while none are in memory and the key exists; after that
     * the in-memory object wins.
     */
    fun getMemberPermissions(): JSONObject? {
        if (memberPermissionsValue == null && getPreferences().contains("member_permissions"))
            memberPermissionsValue = JSONObject(getPreferences().getString("member_permissions"))
        return memberPermissionsValue
    }

    /**
     * Unlike formatSections, the stored more-formats list is used as read, with no filtering, id
     * merging or sorting.
     */
    fun getMoreFormats(): List<FormatSection> {
        if (moreFormatList.isEmpty()) {
            moreFormatList = getPreferences().getObject<List<FormatSection>>("prefsKeyMoreFormatsCacheFor_${getActiveCompanyKey()}${getEnvironmentSuffix()}", MoreFormatsTypeToken())
        }

        return moreFormatList
    }

    /**
     * Merges the user's and the company's asset lists by type; where both hold a type, the
     * company's list replaces the user's.
     */
    fun getBrandKitAssets() = (BrandKitContext.USER_ASSETS.brandKitAssetsByType ?: emptyMap()) + (BrandKitContext.COMPANY_ASSETS.brandKitAssetsByType ?: emptyMap())

    /**
     * Parsed afresh from preferences on each call, with no in-memory copy; it returns null when no
     * user id is set or no details are stored.
     */
    fun getUserDetails(): Map<String, Collection<String>>? =
        run {
            if (getUserId().isNotEmpty() && getPrefs().contains("prefsKeyDetails"))
                JSONArray(getPrefs().getString("prefsKeyDetails")).toMultiMap("type", "content")
            else
                null
        }

    /**
     * The branded flavor always reports ALL_SIZES, whatever value was assigned.
     */
    fun getUnitFilter(): UnitFilter? = if (isBrandedFlavor) UnitFilter.ALL_SIZES else unitFilterValue
    /**
     * Dropping the memory list makes the getter reload the stored copy, which removes custom
     * formats and reapplies the stored order.
     */
    fun resetFormats() {
        formatList = emptyList()
        formatSections // Repopulate the formats list
    }

    /**
     * Persists the permissions as a JSON string, or removes the stored key for null, then updates
     * memory to match.
     */
    fun setMemberPermissions(permissions: JSONObject?) {
        permissions?.let { getPreferences().putString("member_permissions", it.toString()) } ?: run { getPreferences().removePreference("member_permissions") }
        memberPermissionsValue = permissions
    }

    /**
     * As with formatSections, an empty list changes memory only and leaves the stored copy for the
     * next lazy read.
     */
    fun setMoreFormats(value: List<FormatSection>) {
        val list = CopyOnWriteArrayList(value)

        if (list.isNotEmpty()) {
            val name = "prefsKeyMoreFormatsCacheFor_${getActiveCompanyKey()}${getEnvironmentSuffix()}"
            getPreferences().putObject(name, list, MoreFormatsSaveTypeToken())
        }

        moreFormatList = list
    }

    /**
     * A null argument stays null; any other list is copied, so later changes to the caller's list
     * do not reach the cache.
     */
    fun setTemplates(list: List<AppInfo>?) {
        templates = list?.let { CopyOnWriteArrayList(it) }
    }

    fun setScheduledPosts(list: List<ScheduledPost>?) {
        scheduledPosts = list?.let { CopyOnWriteArrayList(it) }
    }

    /**
     * Rewrites language and country entries inside the caller's JSONArray before storing it. "in",
     * "iw" and "ji" become "id", "he" and "yi". Other values are lowercased and stripped of
     * surrounding quotes, so "\"EN\"" gives "en". The mapping matches only lowercase input, so
     * "IN" becomes "in". Country codes are uppercased the same way, so "\"us\"" gives "US".
     */
    fun setUserDetails(details: JSONArray, userPrefs: SharedPreferences) {
        details.forEachJsonObject { item ->
            val type = item.optString("type")
            if (type == "language_code") {
                val content = item.optString("content")
                val langCode = when (content) {
                    "in" -> "id"
                    "iw" -> "he"
                    "ji" -> "yi"
                    else -> content.toLowerCaseUs().removeSurrounding("\"")
                }
                item.put("content", langCode)
            }
            if (type == "country_code") {
                val content = item.optString("content")
                item.put("content", content.toUpperCaseUs().removeSurrounding("\""))
            }
        }
        userPrefs.putString("prefsKeyDetails", details.toString())
        val userDetails = details.toMultiMap("type", "content")
        // The steps below run only when the given preferences are the current user's.
        if (userPrefs == getPrefs()) {
            try {
                // The language comes from the new details first, then from a pending code, then
                // from the app-wide setting; the country follows the same order.
                val langCode: String? = userDetails["language_code"]?.firstOrNull()
                    ?: userPrefs.getString("prefsKeyPendingLanguageCode", null)
                    ?: getPreferences().getString("language_code", null)

                val country: String? = userDetails["country_code"]?.firstOrNull()
                    ?: userPrefs.getString("prefsKeyPendingCountryCode", null)
                    ?: getPreferences().getString("country_id", null)

                if (langCode != null) {
                    // A pending language that the details now confirm shows the setup incentive,
                    // posts a credit change and drops the pending key, in that order.
                    if (userDetails.containsKey("language_code") && userPrefs.contains("prefsKeyPendingLanguageCode")) {
                        IncentiveHelper.showIncentive(Incentive.SETUP)
                        Event("cmdNotifyCreditChanged").post(0L)
                        userPrefs.removePreference("prefsKeyPendingLanguageCode")
                    }

                    if (langCode != getPreferences().getString("language_code")) {
                        getPreferences().putString("language_code", langCode)
                    }
                } else {
                    // When signed in with no language known, the device language is remembered as
                    // pending.
                    if (isNotLoggedIn() && !userPrefs.contains("prefsKeyPendingLanguageCode")) {
                        userPrefs.putString("prefsKeyPendingLanguageCode", getNormalizedLanguage(locale))
                    }
                }

                if (country != null) {
                    if (userDetails.containsKey("country_code") && userPrefs.contains("prefsKeyPendingCountryCode")) {
                        userPrefs.removePreference("prefsKeyPendingCountryCode")
                    }

                    if (country != getPreferences().getString("country_id")) {
                        getPreferences().putString("country_id", country)
                    }
                } else {
                    if (isNotLoggedIn() && !userPrefs.contains("prefsKeyPendingCountryCode")) {
                        userPrefs.putString("prefsKeyPendingCountryCode", locale.country)
                    }
                }

                // Joins the first name and the last name with one space, leaving out the space
                // when either is empty: "Ana" and "Lee" give "Ana Lee", a missing first name gives
                // "Lee".
                val fullName = buildString {
                    userDetails[BrandKitField.FIRST_NAME.key]?.firstOrNull()?.let(::append)

                    userDetails[BrandKitField.LAST_NAME.key]?.firstOrNull()?.nullIfEmpty()?.let {
                        if (isNotEmpty())
                            append(' ')

                        append(it)
                    }
                }

                // The event's flag tells listeners whether the stored picture URL changed.
                var pictureChanged = false
                val imageUrl = userDetails["profile_picture"]?.firstOrNull()
                if (imageUrl != null && imageUrl != getPreferences().getString("profile_picture")) {
                    getPreferences().putString("profile_picture", imageUrl)
                    pictureChanged = true
                }
                if (fullName.isNotEmpty()) {
                    getPreferences().putString("username", fullName)
                }
                Event("cmdNotifyProfileChanged", flag = pictureChanged).post(0L)

                // When signed in, the locale is posted; otherwise it is applied to the app
                // directly.
                if (isNotLoggedIn())
                    postLocale(langCode, country)
                else {
                    langCode?.localeFor(country)?.let(::setAppLocale)
                    applyDefaultLocale()
                }
            } catch (t: Throwable) {
                // The stored details are removed on any failure, so getUserDetails() then returns
                // null; preference writes and events made before the failure remain.
                logThrowable(6, t)
                userPrefs.removePreference("prefsKeyDetails")
            }
        }
    }
}
