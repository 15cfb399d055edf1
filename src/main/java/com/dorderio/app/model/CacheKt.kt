/*
 * Keeps the app's shared in-memory caches in step with the server and with stored preferences.
 * Brand kit accessors read or write the company or the user field of Cache, chosen by isCompany.
 * Follow counts in cached profile JSON are adjusted together for both users. Project lists cached
 * per data key are replaced, inserted or removed, persisted except for search and folder keys, and
 * followed by events that update the screens. Format sections are sorted by a stored order that is
 * reconciled with the current sections.
 */
@file:JvmName("CacheKt")

package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.network.EditorSaveService
import com.dorderio.app.utilities.countryCode
import com.dorderio.app.utilities.currentLocale
import com.dorderio.app.utilities.getFormatOrder
import com.dorderio.app.utilities.getImportedPdfName
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.prefsEditor
import com.dorderio.app.utilities.saveFormatOrder
import com.dorderio.app.utilities.userId as currentUserId
import com.dorderio.core.base.recycler.Recycler
import org.jetbrains.anko.doAsync
import com.dorderio.core.util.fromJsonSafe
import com.dorderio.core.util.parseIntegerPlain
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toJsonString
import com.google.gson.reflect.TypeToken
import app.core.isAlive
import app.core.logException
import app.dialogs.Hosts as ServerUrls
import app.model.BrandKitColor
import app.model.BrandKitItem
import app.model.FileUploadEvent
import app.model.FolderAsset
import com.dorderio.app.model.FolderHelper
import app.model.FontFamily
import app.model.Format
import app.model.FormatSection
import app.model.IconAsset
import app.model.LogoAsset
import app.model.PaginationData
import app.model.TextAsset
import app.model.VideoAsset
import org.jetbrains.anko.intentFor
import org.json.JSONObject
import app.menu.SuggestionAdapter
import app.display.getInt
import app.display.getString
import app.display.getStringSet
import app.display.putInt2
import app.display.putObject
import app.display.putSerialized
import app.display.putStringSet2
import app.display.removePreference
import app.display.storeSerialized
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stores a CopyOnWriteArrayList copy of the list in the company or user field, chosen by
 * isCompany; a null list sets that field to null.
 */
fun BrandKitContext.setBrandKitItems(list: List<BrandKitColor>?) { if (isCompany) Cache.companyBrandKitColors = list?.let { CopyOnWriteArrayList(it) } else Cache.userBrandKitColors = list?.let { CopyOnWriteArrayList(it) } }
/**
 * Returns the field itself, so changes to the returned list change the shared cache; it is null
 * until set.
 */
val BrandKitContext.brandKitItems: MutableList<BrandKitColor>? get() = if (isCompany) Cache.companyBrandKitColors else Cache.userBrandKitColors

/** The licensed assets of the context, by licence id; null until the licences are fetched. */
var BrandKitContext.mediaByLicenseId: MutableMap<String, MutableList<BrandKitItem>>?
    get() = if (isCompany) Cache.companyMediaByLicenseId else Cache.userMediaByLicenseId
    set(value) { if (isCompany) Cache.companyMediaByLicenseId = value else Cache.userMediaByLicenseId = value }

val BrandKitContext.brandKitContents: MutableList<BrandKitContent>? get() = if (isCompany) Cache.companyBrandKitContents else Cache.userBrandKitContents
/**
 * Not nullable: returns the company or user map directly, and callers fill it by id.
 */
val BrandKitContext.brandKitContentsById: MutableMap<Long, List<FolderAsset>> get() = if (isCompany) Cache.companySwatchesById else Cache.userSwatchesById

/**
 * Copies the list into a CopyOnWriteArrayList and stores it in the company or user field; null
 * clears that field.
 */
fun BrandKitContext.setBrandKitPages(list: List<FontFamily>?) { if (isCompany) Cache.companyBrandKitAssets = list?.let { CopyOnWriteArrayList(it) } else Cache.userBrandKitAssets = list?.let { CopyOnWriteArrayList(it) } }
val BrandKitContext.brandKitPages: MutableList<FontFamily>? get() = if (isCompany) Cache.companyBrandKitAssets else Cache.userBrandKitAssets

/**
 * Same pattern as setBrandKitItems, for the font lists.
 */
fun BrandKitContext.setBrandKitFonts(list: List<BrandKitFont>?) { if (isCompany) Cache.companyBrandKitFonts = list?.let { CopyOnWriteArrayList(it) } else Cache.userBrandKitFonts = list?.let { CopyOnWriteArrayList(it) } }
val BrandKitContext.brandKitFonts: MutableList<BrandKitFont>? get() = if (isCompany) Cache.companyBrandKitFonts else Cache.userBrandKitFonts
/**
 * These by-id getters return the company or user map directly, so adding to them writes into
 * Cache.
 */
val BrandKitContext.brandKitFontsById: MutableMap<Long, List<IconAsset>> get() = if (isCompany) Cache.companyContentById else Cache.userContentById
val BrandKitContext.brandKitImagesById: MutableMap<Long, List<BrandKitImage>> get() = if (isCompany) Cache.companyImagesById else Cache.userImagesById

val BrandKitContext.brandKitAssetsByType: Map<String, List<BrandKitItem>>? get() = if (isCompany) Cache.companyBrandKitAssetsByType else Cache.userBrandKitAssetsByType
/**
 * Stores a ConcurrentHashMap copy of the map, so later changes to the argument do not reach the
 * cache.
 */
fun BrandKitContext.setBrandKitContentsMap(map: Map<String, List<BrandKitItem>>) { if (isCompany) Cache.companyBrandKitAssetsByType = ConcurrentHashMap(map) else Cache.userBrandKitAssetsByType = ConcurrentHashMap(map) }
val BrandKitContext.brandKitTextsById: MutableMap<Long, List<LogoAsset>> get() = if (isCompany) Cache.companyFontsById else Cache.userFontsById
val BrandKitContext.brandKitVideosById: MutableMap<Long, List<TextAsset>> get() = if (isCompany) Cache.companyVideosById else Cache.userVideosById
/**
 * Unlike the other by-id maps, its values are mutable lists, so callers can change one id's
 * entries in place.
 */
val BrandKitContext.brandKitLinksById: MutableMap<Long, MutableList<VideoAsset>> get() = if (isCompany) Cache.companyPalettesById else Cache.userPalettesById
val BrandKitContext.brandKitPalettes: MutableList<BrandKitPalette>? get() = if (isCompany) Cache.companyBrandKitPalettes else Cache.userBrandKitPalettes

/**
 * Parses the count at key; adjustment 1 lowers it and 3 raises it, and any other value leaves it
 * unchanged. Returns true only when a non-null new count differs from the old one and has been
 * written back as a string. Example: "followers" "5" with adjustment 3 becomes "6" and returns
 * true.
 */
fun JSONObject.adjustFollowCount(followAdjustment: Int, key: String): Boolean {
    val count = optString(key).parseIntegerPlain()
    val newCount = when (followAdjustment) {
        // The decrement is skipped when this object's "follow" is "0" (a missing value counts as
        // "2"). A count that parses to null becomes 0, so null with adjustment 1 writes "0".
        1 -> if (optString("follow", "2") != "0") count?.minus(1) ?: 0 else count
        // A count that parses to null becomes 1.
        3 -> count?.plus(1) ?: 1
        else -> count
    }

    var adjusted = false
    if (newCount != null && newCount != count) {
        put(key, newCount.toString())
        adjusted = true
    }

    return adjusted
}

/**
 * Returns null when the other user's profile is not cached; only the current user's count is then
 * changed. Otherwise it returns the other profile after updating its count and its "follow" state.
 */
fun updateFollowState(userId: String, followAdjustment: Int, getsFollower: Boolean): JSONObject? {
    val otherUserCached = Cache.profilesByUserId[userId]

    return if (otherUserCached == null) {
        // Without the other profile, only the current user's own "followers" or "following" is
        // adjusted.
        Cache.profilesByUserId[currentUserId]?.adjustFollowCount(followAdjustment, if (getsFollower) "followers" else "following")

        null
    } else {
        // The other user gets the opposite key: with getsFollower they gain or lose "following",
        // and the current user's "followers" moves.
        val adjusted = otherUserCached.adjustFollowCount(followAdjustment, if (getsFollower) "following" else "followers")

        // The current user's count moves only if the other profile's count changed. This keeps the
        // two counts in step, and with adjustment 2 neither changes.
        if (adjusted)
            Cache.profilesByUserId[currentUserId]?.adjustFollowCount(followAdjustment, if (getsFollower) "followers" else "following")

        // Maps the adjustment to the stored follow state: 1 gives "2", 2 gives "0", 3 gives "1",
        // and anything else gives "2".
        otherUserCached.put("follow",
            when (followAdjustment) {
                1 -> "2"
                2 -> "0"
                3 -> "1"
                else -> "2"
            }
        )

        otherUserCached
    }
}

/**
 * Puts the list in memory under dataKey, then persists it through saveProjectsCache, which skips
 * search and folder keys.
 */
fun cacheProjects(dataKey: String, projects: MutableList<Project>) {
    Cache.projectsByKey[dataKey] = projects

    saveProjectsCache(dataKey, projects)
}

/** Forgets the in-memory lists of [dataKey], before a refresh caches them anew. */
fun clear(dataKey: String) {
    Cache.projectLists.remove(dataKey)
    Cache.projectsByKey.remove(dataKey)
}

/** Persists the projects and pagination of [dataKey], except for search results and folder contents. */
fun saveProjectsCache(dataKey: String, projects: List<Project>) {
    // Search and folder lists stay in memory only. Other keys write the list and its
    // PaginationData (created on first use) under keys ending in the environment suffix, with one
    // apply.
    if (!dataKey.startsWith("Search_") && !dataKey.startsWith("Folder_"))
        prefsEditor.putSerialized("prefsKeyProjectsCacheFor_$dataKey${Cache.getEnvironmentSuffix()}", projects, object : TypeToken<List<Project>>() {})
            .putSerialized("prefsKeyProjectsPaginationDataFor$dataKey${Cache.getEnvironmentSuffix()}", dataKey.getPaginationData(), object : TypeToken<PaginationData>() {})
            .apply()
}

/**
 * Returns the sections ordered by the order stored for key, and also sorts each section's formats
 * by the order stored for that section's key. An empty list returns at once without reading or
 * saving anything.
 */
fun <T : FormatSection> List<T>.sortByStoredOrder(key: String): List<T> {
    if (isEmpty()) return this

    val list = toMutableList()
    val order = getFormatOrder(key)

    // With no stored order yet, the current list order becomes the order, and nested formats are
    // sorted first.
    if (order.isEmpty()) {
        val regions = mutableMapOf<String, String>()

        list.forEach {
            it.formats = it.formats.sortByStoredOrder(it.key)

            if (it is Format && it.unit != null)
                regions[it.key] = it.unit!!

            order += it.key
        }

        // With an empty key the order is saved as is and the list keeps its order. Otherwise,
        // sections whose unit is "in" go first in the US and last elsewhere. Example: A(mm),
        // B(in), C(px) becomes B, A, C in the US and A, C, B elsewhere.
        if (key.isNotEmpty()) {
            // The cached country code wins; the locale's country is used only when that is null.
            val inUs = (countryCode ?: currentLocale.country).equals("US", true)
            val inItems = order.filter { regions[it] == "in" }

            if (inItems.isNotEmpty()) {
                order -= inItems

                if (inUs)
                    order.addAll(0, inItems)
                else
                    order.addAll(inItems)
            }

            list.sortBy { order.indexOf(it.key) }
        }

        saveFormatOrder(order, key)
    } else if (key == "CUSTOM_FORMATS") { // Don't mess with the sections within each custom format
        list.sortBy { order.indexOf(it.key) }
    } else {
        // Reconciles the stored order with the current sections. A missing key is inserted at the
        // section's own index, or appended past the end. Example: stored [A, C] with list [A, B,
        // C] becomes [A, B, C].
        var orderModified = false
        val sectionsCopy = mutableMapOf<String, T>()

        list.forEachIndexed { index, section ->
            sectionsCopy[section.key] = section

            if (section.key !in order) {
                if (index < order.size)
                    order.add(index, section.key)
                else
                    order.add(section.key)

                orderModified = true
            }
        }

        // Removes stale keys through the iterator, because removing during a for-each would fail.
        // "CUSTOM_FORMATS" is kept even without a matching section, and each kept section's
        // formats are sorted recursively.
        order.iterator().let {
            while (it.hasNext()) {
                val next = it.next()

                if (!sectionsCopy.containsKey(next) && next != "CUSTOM_FORMATS") {
                    it.remove()
                    orderModified = true
                } else {
                    sectionsCopy[next]?.let { section -> section.formats = section.formats.sortByStoredOrder(section.key) }
                }
            }
        }

        // Saves only when a key was added or removed, so an unchanged order is not rewritten.
        if (orderModified)
            saveFormatOrder(order, key)

        // Every section key is now in the order, so indexOf never returns -1 here.
        list.sortBy { order.indexOf(it.key) }
    }

    return list
}

/**
 * Reads from paginationsByKey under the recycler's defaultCacheKey, creating the entry on first
 * use.
 */
fun Recycler<*>.getRecyclerPagination(): PaginationData = defaultCacheKey.getPaginationData()

val Recycler<*>.recyclerPagination: PaginationData
    @JvmName("recyclerPaginationOf") get() = getRecyclerPagination()

/**
 * getOrPut keeps the new PaginationData, so later calls return the same object and changes to it
 * persist in memory.
 */
fun String.getPaginationData(): PaginationData = Cache.paginationsByKey.getOrPut(this) { PaginationData() }

/**
 * Returns null and changes nothing when no project has the same encodedId. Otherwise it removes
 * the project, adjusts paging and saves the list.
 */
fun MutableList<Project>.removeProjectFromCache(dataKey: String, project: Project): Unit? =
    find { it.encodedId == project.encodedId }?.let { listProject ->
        this -= listProject

        // When the count is already 0 and pages exist, the last page is stepped back before the
        // count is lowered. Example: itemCount 0 and lastPage 2 become lastPage 1 and itemCount
        // -1.
        dataKey.getPaginationData().let { p ->
            if (p.itemCount == 0 && p.lastPage > 0)
                --p.lastPage

            --p.itemCount

            // A count that drops to -10 or lower is reset to 0.
            if (p.itemCount <= -10)
                p.itemCount = 0
        }

        saveProjectsCache(dataKey, this)
    }

/**
 * Removes a deleted project from the caches and stored state, then posts a delete event. For a raw
 * PDF with an original path, it deletes the file at its path instead.
 */
fun Context.deleteAndNotify(project: Project) {
    val preferences = prefs

    if (!project.isRawPdf) {
        // Every cached list is searched, and each one that changes is saved again.
        Cache.projectsByKey.forEach { (dataKey, list) -> list.removeProjectFromCache(dataKey, project) }

        // Imported PDF
        project.setPath(getImportedPdfName(project.encodedId) ?: "")

        if (project.path.isNotEmpty()) {
            val key = "prefsKeyPdfProjects"
            // Works on a copy of the stored set and removes every entry of the encoded id
            // ("id:url").
            val pdfs = HashSet(preferences.getStringSet(key))
            pdfs.removeAll { it.startsWith("${project.encodedId}:") }
            preferences.putStringSet2(key, pdfs)
        }

        // Any running save progress
        if (EditorSaveService.isRunning) {
            // Starts the running save service again with the project, its JSON and a CANCEL flag.
            // The data URI is cleared.
            startServiceCompat(intentFor<EditorSaveService>(
                "item" to project.encodedId,
                "argProject" to project.toJsonString(),
                "CANCEL" to true
            ).setData(null))
        }
    } else if (project.originalPath != null) {
        // The file is deleted on a background thread; a failure is only logged.
        preferences.doAsync {
            try {
                File(project.path).delete()
            } catch (t: Throwable) {
                logException(6, t)
            }
        }
    }

    // Kotlin's apply scope: getString and removePreference below act on these preferences.
    preferences.apply {
        try {
            // A stored "{}" means no status; parse failures are logged and treated as no status.
            getString("prefsKeyPdfImportStatus", null)?.let { serializedStatus ->
                if (serializedStatus == "{}")
                    null
                else
                    serializedStatus.fromJsonSafe(object : TypeToken<FileUploadEvent>() {})
            }
        } catch (t: Throwable) {
            logException(6, t)
            null
        }.let { status ->
            if (status?.uri != null && (status.uri == project.viewerUrlOrDefault || status.uri == project.path || status.uri == project.originalPath)) {
                removePreference("prefsKeyPdfImportStatus")
                Event("cmdPdfImportSuccess").post(0L)
            }
        }

        try {
            // Same check as above, for the convert status and its success event.
            getString("prefsKeyConvertStatus", null)?.let { serializedStatus ->
                if (serializedStatus == "{}")
                    null
                else
                    serializedStatus.fromJsonSafe(object : TypeToken<FileUploadEvent>() {})
            }
        } catch (t: Throwable) {
            logException(6, t)
            null
        }.let { status ->
            if (status?.uri != null && (status.uri == project.viewerUrlOrDefault || status.uri == project.path || status.uri == project.originalPath)) {
                removePreference("prefsKeyConvertStatus")
                Event("cmdPdfConvertSuccess").post(0L)
            }
        }
    }

    Event("cmdDeleteProject", project = project).post(0L)

    // If the deleted project was the last edited one, that record is cleared.
    if (project.encodedId == preferences.getString("prefsKeyLastEditedProject"))
        Project.clearLastEditedProject(this)
}

/** The paging of the projects list cached under [key]; a new one is kept on first use. */
fun paginationFor(key: String): ProjectsPagination = Cache.projectPaginations.getOrPut(key) { ProjectsPagination() }

/**
 * Uses projectPaginations, a separate map from the paginationsByKey read by getRecyclerPagination.
 */
fun paginationOf(recycler: Recycler<*>): ProjectsPagination = paginationFor(recycler.defaultCacheKey)

/** Keeps [project], fetched again, in the caches and tells the screens. */
fun Context?.saveProject(project: Project) = updateProjectCaches(project)

/** Puts the fresh [project] in place of its cached copies; with [updateList] the screens show it. */
fun Context?.addToCache(project: Project, updateList: Boolean) {
    // With remove false, the project replaces its cached copies in place without moving.
    updateProjectInCaches(project, false, null)
    if (updateList)
        postProjectUpdateEvents(project, wasDeleted = false)
}

/** Drops [project] from the cached lists (only the user's own with [ownListsOnly]), so that it is fetched again. */
fun Context?.removeFromCache(project: Project, updateList: Boolean, ownListsOnly: Boolean) {
    // With ownListsOnly, only keys containing the current user id are touched.
    Cache.projectsByKey.forEach { (dataKey, projects) ->
        if (!ownListsOnly || dataKey.contains(currentUserId))
            projects.removeProjectFromCache(dataKey, project)
    }
    if (updateList)
        postProjectUpdateEvents(project, wasDeleted = true)
}

fun Context?.updateProjectCachesWithDefaults(project: Project, wasAdded: Boolean = false) = updateProjectCaches(project, wasAdded)

fun Context?.updateProjectCaches(project: Project, wasAdded: Boolean = false, wasDeleted: Boolean = false) {
    // Raw PDFs skip the caches, but the events are still posted.
    if (!project.isRawPdf)
        updateProjectInCaches(project, wasDeleted, null)

    postProjectUpdateEvents(project, wasDeleted, wasAdded)
}

/** Puts the project just created (as from a template, [reloadTemplates]) into the caches of its folder. */
fun Context?.insertIntoCachesWithDefaults(project: Project, parentFolderId: Long, reloadTemplates: Boolean = false) =
    insertProjectIntoCaches(project, parentFolderId, wasCreated = reloadTemplates)

/**
 * Inserts a new project into the current user's cached lists that should show it. Lists that
 * already hold the project get the updated copy instead.
 */
fun Context?.insertProjectIntoCaches(project: Project, parentFolderId: Long, wasCreated: Boolean = false, moveToTop: Boolean = true) {
    // Whether a cache that doesn't contain the project yet should receive it
    fun String.matchesService(): Boolean {
        return when {
            // A search key matches when the title fits the text after its first underscore.
            startsWith("Search_") -> SuggestionAdapter.helper.matches(project.title, substringAfter('_'), false)
            // A folder key matches only its own folder id. Any other key matches only when the
            // parent id is 0 or lower.
            startsWith("Folder_") -> parentFolderId != 0L && parentFolderId.toString() == substringAfter('_')
            else -> parentFolderId <= 0L
        }
    }

    // The candidate prefixes are the default screens, each default screen with "Search_" before
    // it, and "Folder_" when a parent folder is given.
    val actualScreens = Cache.defaultScreens.toMutableList().apply {
        val query = "Search_"
        val searchKeys = map(String::toString).map { query + it }

        addAll(searchKeys)

        if (parentFolderId != 0L)
            add("Folder_")
    }
    val accountId = currentUserId

    if (!project.isRawPdf) {
        var added = false

        // Check if this should be inserted into the caches and add if needed
        val matchingCaches = Cache.projectsByKey.filter { (dataKey, _) ->
            actualScreens.any { dataKey.startsWith(it) } && dataKey.contains(accountId)
        }

        matchingCaches.forEach { (dataKey, list) ->
            if (!updateProjectInCaches(project, moveToTop, dataKey) && dataKey.matchesService()) {
                list.add(0, project)
                added = true
            }
        }

        // The counter is raised only if it has been stored before.
        if (added && prefs.contains("prefsKeyProjectsCreated"))
            prefs.putInt2("prefsKeyProjectsCreated", prefs.getInt("prefsKeyProjectsCreated") + 1)

        // Falls through the checks above
        if (matchingCaches.isEmpty())
            updateProjectInCaches(project, moveToTop, null)
    }

    postProjectUpdateEvents(project, moveToTop, wasCreated = wasCreated)
}

/**
 * Iterates all project caches and replaces [project] in every list that contains it, moving it to the top if [remove] is set.
 *
 * @return Whether the list cached for [parametrisedService] contained the project.
 */
fun updateProjectInCaches(project: Project, remove: Boolean, parametrisedService: String?): Boolean {
    var updated = false

    // Each list that held the project is stored again at once under its environment-suffixed key.
    Cache.projectsByKey.forEach { (dataKey, projects) ->
        projects.find { it.encodedId == project.encodedId }?.let {
            if (remove) {
                projects -= it
                // With remove set, the project is moved to the top.
                projects.add(0, project)
            } else {
                // Otherwise the new copy takes the old one's place.
                projects[projects.indexOf(it)] = project
            }

            prefs.storeSerialized("prefsKeyProjectsCacheFor_$dataKey${Cache.getEnvironmentSuffix()}", projects, object : TypeToken<List<Project>>() {})

            if (dataKey == parametrisedService)
                updated = true
        }
    }

    return updated
}

fun Context?.postProjectUpdateEvents(project: Project, wasDeleted: Boolean, wasAdded: Boolean = false, wasCreated: Boolean = false) {
    val lastEditedProjectId = prefs.getString("prefsKeyLastEditedProject")

    // A created project, or the one last edited, is saved as the last edited project.
    if (wasCreated || lastEditedProjectId == project.encodedId)
        Project.saveLastEditedProject(this, project, project.encodedId)

    Event("cmdUpdateProject", project = project, flag = wasDeleted).post(0L)

    // Added projects skip the page-order event, and created ones skip the editor event.
    if (!wasAdded)
        Event("cmdUpdateProjectInPageOrder", project = project, flag = wasDeleted).post(0L)

    if (!wasCreated)
        Event("cmdUpdateProjectInEditor", project = project).post(0L)
}

/**
 * Copies the folders into memory; folder keys are not persisted.
 */
fun cacheProjectFolders(dataKey: String, folders: List<FolderHelper>) {
    Cache.foldersByKey[dataKey] = folders.toMutableList()

    if (dataKey.startsWith("Folder_")) return

    prefsEditor.putSerialized("prefsKeyProjectFoldersCacheFor_$dataKey${Cache.getEnvironmentSuffix()}", folders, object : TypeToken<List<FolderHelper>>() {}).apply()
}

/**
 * Looks up the receiver, then "api/" plus the receiver. A mapped endpoint is paired with the
 * static URL. Otherwise the receiver plus the suffix is paired with the API base URL. Example: an
 * unmapped "items" with ".json" gives ("items.json", apiBaseUrl).
 */
fun String?.getVersionedEndpoint(suffixIfNotFound: String): Pair<String, String> {
    val key = Cache.getVersionedEndpoints()[this] ?: Cache.getVersionedEndpoints()["api/$this"]

    return if (key == null)
        this + suffixIfNotFound to ServerUrls.apiBaseUrl
    else
        key to ServerUrls.staticUrl
}

/**
 * Each kept palette becomes a "SECTION" header with its name and paletteId, followed by its
 * colours. Example: P1 with two colours and an empty P2, without keepEmptyContentGroups, gives [P1
 * header, c1, c2].
 */
fun flattenBrandKitPalettes(list: List<BrandKitPalette>, keepEmptyContentGroups: Boolean): List<BrandKitColor> {
    val mixedList = mutableListOf<BrandKitColor>()

    list.forEach { palette ->
        if (keepEmptyContentGroups || palette.colors.isNotEmpty()) {
            val header = BrandKitColor("SECTION")
            header.name = palette.name
            header.paletteId = palette.paletteId

            mixedList += header
            mixedList += palette.colors
        }
    }

    return mixedList
}

/** Caches [result] under [url], as [cacheResult] does. */
fun putCachedResult(url: String, result: JSONObject?) = url.cacheResult(result)

/**
 * Stores the JSON's string form; null removes the entry.
 */
fun String.cacheResult(result: JSONObject?) {
    if (result != null)
        Cache.resultsByUrl[this] = result.toString()
    else
        Cache.resultsByUrl.remove(this)
}

/**
 * Tries the https form of the URL first, then the same URL with "/companies/1/" rewritten to the
 * named company path.
 */
fun String.getMappedUrl(): String? {
    return replace("http://", "https://").let { reference ->
        Cache.resultsByUrl[reference] ?: Cache.resultsByUrl[reference.replace("/companies/1/", "/companies/dorderio/")]
    }
}

/**
 * Conditions are checked in order, so condition runs only after the earlier checks pass. A
 * recycler without a fragment counts as alive. Loading starts when the span index at the visible
 * count reaches items.size - 1 - offset; example: 20 items with offset 3 need index 16 or more.
 */
fun canLoadMore(
    recycler: Recycler<*>,
    immediate: Boolean,
    offset: Int,
    condition: () -> Boolean
) = (recycler.fragment?.isAlive ?: true)
        && recycler.isSignInFlowStarted
        && (immediate || !recycler.isEmpty)
        && condition()
        && recycler.getSpanIndexOf(recycler.visibleCount) >= recycler.items.size - 1 - offset
