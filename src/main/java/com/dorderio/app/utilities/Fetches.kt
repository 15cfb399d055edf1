package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import app.display.ResourceHelper
import app.display.gson
import app.model.Category
import app.model.FormatSection
import app.model.Group
import app.model.Region
import app.model.ScheduledPost
import app.network.NetworkResult
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.model.Language
import com.dorderio.app.model.Project
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import app.dialogs.ServerUrls
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

// Requests to the backend for projects, formats, places and the other lists the screens show.

private val api get() = ServerUrls.INSTANCE.apiBaseUrl()

// region Projects

/** A project as the backend describes it. */
fun makeProjectFromJson(json: Any?): Project? = (json as? JSONObject)?.let { gson.fromJson(it.toString(), Project::class.java) }

fun JSONObject.makeProjectFromJson(): Project? = makeProjectFromJson(this)

fun toProject(json: Any?): Project? = makeProjectFromJson(json)

/** Fetches the project [encodedId]; [callback] gets it, or null when it could not be had. */
@JvmName("fetchProjectWithIdOn")
fun Context.fetchProjectWithId(encodedId: String, callback: (Project?) -> Unit) {
    FirestarterK<JSONObject>(this, "brand/designs/$encodedId", null, api) { result -> callback(makeProjectFromJson(result.result)) }
}

fun fetchProjectWithId(context: Context?, encodedId: String, callback: (Project?) -> Unit) {
    FirestarterK<JSONObject>(context, "brand/designs/$encodedId", null, api) { result -> callback(makeProjectFromJson(result.result)) }
}

fun fetchPdfProject(context: Context?, encodedId: String, callback: (Project?) -> Unit) = fetchProjectWithId(context, encodedId, callback)

fun Context?.loadProject(encodedId: String, callback: (Project?) -> Unit) = fetchProjectWithId(this, encodedId, callback)

/** Checks that [project] can still be opened, giving the fetched project, a raw PDF with its file's pages, or null. */
@JvmName("validateProjectCallbackOn")
fun Context.validateProjectCallback(project: Project, callback: (Project?) -> Unit) {
    if (project.isRawPdf) callback(withFilePages(project)) else fetchProjectWithId(project.encodedId, callback)
}

/** The raw PDF [project] with a page for each page of its file, of its size; null when the file can't be read. */
private fun withFilePages(project: Project): Project? = try {
    org.apache.pdfbox.Loader.loadPDF(java.io.File(project.path), project.password).use { document ->
        project.apply {
            pages.clear()
            document.pages.forEach { page -> pages.add(app.model.Page().apply { width = page.mediaBox.width.toDouble(); height = page.mediaBox.height.toDouble() }) }
        }
    }
} catch (t: Throwable) {
    app.core.logThrowable(5, t)
    null
}

fun validateProjectCallback(context: Context?, project: Project, callback: (Project?) -> Unit) {
    if (context == null) callback(null) else context.validateProjectCallback(project, callback)
}

/** Renames [project]; [callback] gets the response. */
fun Context.renameProject(project: Project, title: String, callback: (NetworkResult<Any>) -> Unit) {
    FirestarterK<Any>(this, "brand/companies/$companyIdForApi/designs/${project.encodedId}",
        jsonToRequestBody(JSONObject().put("name", title)), api, method = MethodType.PATCH, callback = callback)
}

/** Reloads the projects on the home screen. */
fun refreshProjects() = Event("cmdRefreshProjects").post(0L)

/** Fetches the user's folders of projects, then runs [andDo]. */
fun Context.loadFolders(andDo: () -> Unit) {
    FirestarterK<JSONArray>(this, "brand/companies/$companyIdForApi/designs-folders", null, api) { andDo() }
}

/** Runs [andDo] once the formats the screens read are in the cache. */
fun whenCacheReady(andDo: () -> Unit) {
    if (Cache.hasFormatsToShow()) andDo() else fetchFormatsForCurrentCompany { andDo() }
}

/** Loads what the home screen needs before it shows, then calls back whether it worked. */
fun prepareCache(context: Context?, callback: (Boolean) -> Unit) {
    if (context == null) callback(false) else context.fetchFormatsForCurrentCompany(callback)
}

/** Checks with the backend that the user may still use the workspace's designs. */
fun Context.verifyAccess(callback: (Boolean) -> Unit) {
    if (!isCompanyFlow) callback(true)
    else fetchMembership(activeCompanyId) { result, _ -> callback(result.result != null) }
}

/** Whether a project of the workspace can't be opened yet: the user must first join its team (no design rights in it). */
fun joinTeamIfNeeded(activity: Activity?): Boolean = activity == null || (isCompanyFlow && !hasPermission("designs_edit"))

/**
 * Fetches the user's scheduled posts, filtered by [query] such as "design_id=3", into the cache;
 * posts only to networks that can't schedule are left out. [callback] gets them, or null.
 */
fun Context.fetchScheduledPosts(force: Boolean, query: Array<String> = emptyArray(), callback: ((Set<ScheduledPost>?) -> Unit)? = null) {
    FirestarterK<JSONArray>(this, "schedulepost/" + if (query.isEmpty()) "" else "?" + query.joinToString("&"), null, api) { result ->
        val parse = ScheduledPostParser(getSocialTargets())
        // The backend sends a row per account and time; rows of one post (equal but for those) are joined into it.
        val posts = result.result?.let { array ->
            LinkedHashMap<ScheduledPost, ScheduledPost>().also { joined ->
                array.forEachJsonObject { json ->
                    parse(json)?.takeUnless(ScheduledPostFilter)?.let { post ->
                        joined[post]?.apply { ids.putAll(post.ids); targets.addAll(post.targets); times.addAll(post.times); boards.addAll(post.boards) } ?: joined.put(post, post)
                    }
                }
            }.keys
        }
        if (posts != null && query.isEmpty()) Cache.setScheduledPosts(posts.toMutableList())
        callback?.invoke(posts)
    }
}

fun fetchScheduledPosts(context: Context?, force: Boolean, query: Array<String> = emptyArray(), callback: ((Set<ScheduledPost>?) -> Unit)? = null) =
    context?.fetchScheduledPosts(force, query, callback)

// endregion

// region Formats

/** Fetches the formats of the company [companyKey]; [callback] gets whether they changed, and the result. */
fun Context.fetchFormats(companyKey: String, showLoader: Boolean = false, callback: (Boolean, NetworkResult<Any>?) -> Unit) {
    FirestarterK<JSONArray>(this, "brand/companies/$companyKey/formats", null, api) { result ->
        val sections = result.result?.let { array -> mapJsonArrayTo(array, ArrayList<FormatSection>()) { gson.fromJson(it.toString(), FormatSection::class.java) } }
        // The user's own formats (My formats, kept on the device) lead, as when the first one was added
        if (sections != null) Cache.formatSections = listOfNotNull(getCustomFormats().takeIf { it.isNotEmpty() }?.let(::createCustomFormats)) + sections
        @Suppress("UNCHECKED_CAST")
        callback(sections != null, result as NetworkResult<Any>)
    }
}

fun fetchFormats(companyKey: String, callback: (Boolean) -> Unit) =
    com.dorderio.core.util.appContext.fetchFormats(companyKey) { changed, _ -> callback(changed) }

fun Context.fetchFormatsForCurrentCompany(callback: (Boolean) -> Unit) = fetchFormats(activeCompanyKey) { changed, _ -> callback(changed) }

fun fetchFormatsForCurrentCompany(callback: (Boolean) -> Unit) = fetchFormats(activeCompanyKey, callback)

fun Context?.getFormats(andDo: () -> Unit) = fetchFormatsForCurrentCompany { andDo() }

/** Fetches the formats of the main app, which a workspace shows as its more formats. */
fun Context?.getDorderioCompany(companyKey: String, andDo: () -> Unit) {
    FirestarterK<JSONArray>(this, "brand/companies/$companyKey/formats", null, api) { result ->
        result.result?.let { array -> Cache.setMoreFormats(mapJsonArrayTo(array, ArrayList<FormatSection>()) { gson.fromJson(it.toString(), FormatSection::class.java) }) }
        andDo()
    }
}

/** Fetches the groups of standard sizes and the units of custom sizes (Cache.workspaces and Cache.teams). */
fun Context?.getWorkspaces(andDo: () -> Unit) = fetchStandardSizesIfStale(this) { andDo() }

/**
 * Fetches the standard sizes when the stored ones are old: the print sizes, the groups of standard
 * sizes (Cache.workspaces) and the units of custom sizes with their limits (Cache.teams); [callback]
 * gets whether it worked.
 */
fun fetchStandardSizesIfStale(context: Context?, callback: (Boolean) -> Unit) {
    val stale = System.currentTimeMillis() - currentUserPrefs.getLong("prefsKeyLastStandardSizesUpdate", 0L) > ServerUrls.oneDayMillis
    if (!stale && Cache.workspaces.isNotEmpty()) return callback(true)
    FirestarterK<JSONObject>(context, "business/print/sizes", null, api) { result ->
        val json = result.result
        if (json != null) {
            app.display.PreferencesKt.getPreferencesByName(null).edit().putString("prefsKeyPrintSizes", json.optJSONArray("sizes")?.toString() ?: "[]").apply()
            // A group's title is the string "formatstandardgroup" + its name (as "formatstandardgroupprint"), else the name
            Cache.workspaces = mapJsonArrayTo(json.optJSONArray("groups"), CopyOnWriteArrayList()) { group ->
                Group(group.getString("name"), ResourceHelper.getResourceId("formatstandardgroup" + group.getString("name"), "string"),
                    mapJsonArrayTo(group.optJSONArray("formats"), ArrayList(), StandardFormatParser))
            }
            Cache.teams = mapJsonArrayTo(json.optJSONArray("units"), CopyOnWriteArrayList()) {
                Region(it.getString("unit"), it.getDouble("min_width"), it.getDouble("max_width"), it.getDouble("min_height"), it.getDouble("max_height"))
            }
            currentUserPrefs.edit().putLong("prefsKeyLastStandardSizesUpdate", System.currentTimeMillis()).apply()
        }
        callback(json != null)
    }
}

@JvmName("fetchStandardSizesIfStaleOn")
fun Context.fetchStandardSizesIfStale(callback: (Boolean) -> Unit) = fetchStandardSizesIfStale(this, callback)

fun fetchStandardSizesIfStale(callback: (Boolean) -> Unit) = fetchStandardSizesIfStale(com.dorderio.core.util.appContext, callback)

// endregion

// region Places and languages

/** Finds the country [code] among the bundled ones. */
fun Context.fetchCountry(code: String, callback: (Country) -> Unit) {
    Country.Companion.getAll(Country.Companion, this, false, null, 4)?.filterIsInstance<Country>()?.firstOrNull { it.code.equals(code, true) }?.let(callback)
}

fun fetchCountry(context: Context?, code: String, callback: (Country) -> Unit) = context?.fetchCountry(code, callback)

/** Finds the language [code] among the bundled ones; [supportedOnly] keeps to the app's languages. */
fun Context.fetchLanguage(code: String, supportedOnly: Boolean, callback: (Language) -> Unit) {
    Language.getAll(this, false, supportedOnly, null)?.firstOrNull { it.code.equals(code, true) }?.let(callback)
}

fun Context.fetchLanguageWithDefaults(code: String, callback: (Language) -> Unit) = fetchLanguage(code, false, callback)

/** Fetches the states or regions of [countryCode], by code. */
fun Context.fetchStates(countryCode: String, onError: (Throwable) -> Unit, onSuccess: (LinkedHashMap<String, String>?) -> Unit) {
    FirestarterK<JSONObject>(this, "business/address/states/$countryCode", null, api) { result ->
        try {
            onSuccess(result.result?.let { json -> json.keys().asSequence().associateWithTo(LinkedHashMap()) { json.getString(it) } })
        } catch (t: Throwable) {
            onError(t)
        }
    }
}

/** Loads the business categories for the company setup into the cache; call it off the main thread. */
fun Context.loadBusinessCategories() {
    if (Cache.allFilters.isNotEmpty()) return
    FirestarterK<JSONArray>(this, "business/categories", null, api, immediateCallback = true) { result ->
        result.result?.let { array ->
            val categories = mapJsonArrayTo(array, ArrayList<Category>()) { gson.fromJson(it.toString(), Category::class.java) }
            Cache.sizeFilters.addAll(categories)
            Cache.allFilters.addAll(categories)
        }
    }
}

// endregion

// region Other lists

/** Fetches the publisher's other apps shown in the more-apps screen; [callback] gets them or null. */
fun Context.fetchAds(callback: (JSONArray?) -> Unit) {
    FirestarterK<JSONArray>(this, "apps/ads_android.json", null, ServerUrls.INSTANCE.staticUrl()) { result ->
        result.result?.let { Cache.setTemplates(com.google.gson.Gson().fromJson(it.toString(), Array<app.model.AppInfo>::class.java).toList()) }
        callback(result.result)
    }
}

/** Fetches the user's details, and with them the roles, with the usual timeout ([force]: the membership too); [response] gets whether it worked. */
fun Context.fetchWithDefaultTimeout(force: Boolean = false, response: ((Boolean) -> Unit)? = null) =
    fetchUserDetails(updateAllDetails = force, onFailure = { response?.invoke(false) }) { result, _ -> response?.invoke(result.result != null) }

/** Loads the stock prices, the roles and the search providers into the cache unless they are there; [callback] gets whether they are. */
fun Context.withSearchProviders(callback: (Boolean) -> Unit) = SearchProvidersCached({ callback(it != null) }, this)(true)

// endregion
