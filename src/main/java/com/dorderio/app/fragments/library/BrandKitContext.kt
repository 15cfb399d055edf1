/*
 * Holds the brand kit contexts: each constant combines a scope (user or workspace, through
 * isCompany) with a role (manager, editor, placeholder setup), and the imported extension
 * properties read and write that context's cached lists. fetchAssets loads one asset type from the
 * server, parses it and stores it, while the companion's pending arrays merge concurrent requests
 * for the same type and scope so that only the first caller sends a request. fetchFonts runs up to
 * three loads (user fonts, workspace fonts, supported fonts) and tracks them with shared flags.
 * fetchLicenses rebuilds mediaByLicenseId, and addToCache adds new assets to it and to the
 * marketplace search caches.
 */
package com.dorderio.app.fragments.library

import android.content.Context
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.app.utilities.prefs
import android.util.SparseArray
import androidx.fragment.app.Fragment
import com.dorderio.app.Screen
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.brandKitItems
import com.dorderio.app.model.brandKitContents
import com.dorderio.app.model.brandKitContentsById
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.model.brandKitImagesById
import com.dorderio.app.model.brandKitPalettes
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.model.setBrandKitPages
import com.dorderio.app.model.setBrandKitItems
import com.dorderio.app.model.setBrandKitFonts
import com.dorderio.app.model.mediaByLicenseId
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.absoluteUrl
import com.dorderio.app.utilities.forEach
import com.dorderio.app.utilities.hasWorkspace
import com.dorderio.app.utilities.isBrandKitEnabled
import com.dorderio.app.utilities.isLicensingEnabled
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.app.utilities.notifyFontsChanged
import com.dorderio.app.utilities.useWorkspaceAssets
import com.dorderio.app.utilities.variantName
import com.dorderio.core.util.diff
import com.dorderio.core.util.toast
import app.core.toolbarActivity
import com.dorderio.invitations.R
import app.callbacks2.AppConfig
import app.core.isOnline
import app.core.isUsable
import app.core.log
import app.core.logError
import app.core.logWarning
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref
import app.model.BrandKitItem
import app.model.BrandKitColor
import app.model.FolderAsset
import app.model.FontFamily
import org.json.JSONArray
import org.json.JSONObject
import app.display.getLong
import app.display.formatString
import app.display.getColor
import app.display.getColorResource
import app.display.getString
import com.dorderio.app.utilities.screenKey

/**
 * The four flags decide which cache and pending array a context uses (isCompany) and how
 * withCompany and the view helpers below answer; no constant sets more than one of isManager,
 * isEditor and isPlaceholderSetup.
 */
enum class BrandKitContext(val isCompany: Boolean, val isManager: Boolean, val isEditor: Boolean, val isPlaceholderSetup: Boolean) {

    USER_ASSETS(false, false, false, false),

    COMPANY_ASSETS(true, false, false, false),

    EDITOR_USER_ASSETS(false, false, true, false),

    EDITOR_COMPANY_ASSETS(true, false, true, false),

    USER_PLACEHOLDERS(false, false, false, true),

    COMPANY_PLACEHOLDERS(true, false, false, true),

    MANAGE_USER_ASSETS(false, true, false, false),

    MANAGE_COMPANY_ASSETS(true, true, false, false),

    /**
     * SETUP has the same flags as MANAGE_USER_ASSETS, but withCompany returns it unchanged for
     * either scope.
     */
    SETUP(false, true, false, false);

    fun addPendingRequest(type: BrandKitAssetType, onError: ((String) -> Unit)?, callback: (Boolean) -> Unit): Boolean {
        val pendingArray = if (isCompany) pendingForCompany else pending
        // The lock is per scope, so user and workspace requests do not block each other, while all
        // contexts of one scope share it.
        synchronized(pendingArray) {
            val pendingArray = if (isCompany) pendingForCompany else pending
            val previousRequests = pendingArray[type.ordinal]

            // A list already at this ordinal means a request is in flight, so this caller's
            // callbacks are queued for completePending.
            if (previousRequests != null)
                previousRequests += PendingRequest(onError, callback)
            else
                pendingArray.put(type.ordinal, ArrayList())

            // True tells the caller it is the first and must send the request itself; its own
            // callbacks are not queued, and the empty list only marks the request as running.
            return previousRequests == null
        }
    }

    /**
     * Takes the waiting list out under the lock and runs the callbacks after releasing it, so the
     * callbacks can start a new request for the same type. On failure each waiter gets onError
     * only when error is non-null, then callback(false).
     */
    fun completePending(type: BrandKitAssetType, success: Boolean, error: String?) {
        val pendingArray = if (isCompany) pendingForCompany else pending
        val previousRequests: kotlin.collections.List<PendingRequest>?
        synchronized(pendingArray) {
            val pendingArray = if (isCompany) pendingForCompany else pending
            previousRequests = pendingArray[type.ordinal]
            pendingArray.remove(type.ordinal)
        }

        if (success)
            previousRequests?.forEach { it.callback(true) }
        else
            previousRequests?.forEach { previousRequest ->
                if (error != null)
                    previousRequest.onError?.invoke(error)

                previousRequest.callback(false)
            }
    }

    /**
     * Keeps the role and swaps only the scope, for example EDITOR_USER_ASSETS.withCompany(true)
     * gives EDITOR_COMPANY_ASSETS and MANAGE_COMPANY_ASSETS.withCompany(false) gives
     * MANAGE_USER_ASSETS.
     */
    fun withCompany(company: Boolean) = when {
        this == SETUP -> SETUP
        company && isManager -> MANAGE_COMPANY_ASSETS
        company && isEditor -> EDITOR_COMPANY_ASSETS
        company && isPlaceholderSetup -> COMPANY_PLACEHOLDERS
        company -> COMPANY_ASSETS
        isManager -> MANAGE_USER_ASSETS
        isEditor -> EDITOR_USER_ASSETS
        isPlaceholderSetup -> USER_PLACEHOLDERS
        else -> USER_ASSETS
    }

    fun ensureLicenses(context: Context?, callback: (success: Boolean) -> Unit) {
        // Licences are fetched only while none are loaded and licensing is enabled; otherwise the
        // callback reports success at once.
        if (mediaByLicenseId == null && isLicensingEnabled()) {
            fetchLicenses(context, false, callback)
        } else {
            callback(true)
        }
    }

    class PendingRequest(
        val onError: ((String) -> Unit)?,
        val callback: (Boolean) -> Unit
    )

    /**
     * Each asset with a licence id is tagged with this context, appended to mediaByLicenseId (not
     * recorded there while that map is null) and grouped locally by licence, and then added
     * through addTo. One cmdBrandKitItemsUpdated event is posted per asset, carrying whatever
     * addTo returned.
     */
    fun addToCache(assets: Collection<BrandKitItem>, folderId: Long = 0L, onlyIfNew: Boolean = false) {
        val assetsByLicenseId = LinkedHashMap<String, MutableList<BrandKitItem>>()

        for (type in assets
            .asSequence()
            .map { asset ->
                val licenseId = asset.licenceId
                if (licenseId != null) {
                    asset.context = this
                    val cachedAssets = mediaByLicenseId?.get(licenseId)
                    if (cachedAssets != null)
                        cachedAssets += asset
                    else
                        mediaByLicenseId?.put(licenseId, mutableListOf(asset))

                    val licensedAssets = assetsByLicenseId[licenseId]
                    if (licensedAssets != null)
                        licensedAssets += asset
                    else
                        assetsByLicenseId[licenseId] = mutableListOf(asset)
                }
                asset.addTo(this, folderId, onlyIfNew)
            }
            .toList())
            Event("cmdBrandKitItemsUpdated", data = type, flag = true).post(0L)

        /**
         * Only licensed assets affect the search caches: each cached search entry with a matching
         * licence id is replaced by the licensed asset converted to media.
         */
        if (assetsByLicenseId.isNotEmpty()) {
            for ((key, cachedMedia) in Cache.mediaByKey) {
                // Only image and illustration search results are rewritten in this loop.
                if (!key.startsWith("business/marketplace/search/Image") && !key.startsWith("business/marketplace/search/Illustration"))
                    continue

                // A list iterator is needed so that set can replace entries in place during the
                // iteration.
                val iterator = cachedMedia.listIterator()
                var edited = false

                while (iterator.hasNext()) {
                    val licensedAssets = assetsByLicenseId[iterator.next().licenseId]
                    if (licensedAssets != null) {
                        val sequence = licensedAssets.asSequence()
                        // Prefers an IMAGE asset of the licence and falls back to its first asset,
                        // so a licence holding [logo, image] puts the image into the image cache.
                        val asset = sequence.firstOrNull {
                            BrandKitAssetType.parseType(it.type) == BrandKitAssetType.IMAGE
                        } ?: sequence.first()

                        with(asset.toMedia()) { this.asset = asset; iterator.set(this) }
                        edited = true
                    }
                }

                // One update event per cache key, posted only when at least one entry was
                // replaced.
                if (edited)
                    Event("cmdImagesCacheUpdated", key).post(0L)
            }
            for ((key, cachedMedia) in Cache.elementsByKey) {
                // Vector search results take a LOGO or ICON asset first, and the licence's other
                // assets follow it.
                if (key.startsWith("business/marketplace/search/Vector")) {
                    val iterator = cachedMedia.listIterator()
                    var edited = false

                    while (iterator.hasNext()) {
                        val licensedAssets = assetsByLicenseId[iterator.next().licenseId]
                        if (licensedAssets != null) {
                            val sequence = licensedAssets.asSequence()
                            val asset = sequence.firstOrNull {
                                when (BrandKitAssetType.parseType(it.type)) {
                                    BrandKitAssetType.LOGO,
                                    BrandKitAssetType.ICON -> true
                                    else -> false
                                }
                            } ?: sequence.first()

                            with(asset.toMedia()) { this.asset = asset; iterator.set(this) }

                            // The remaining assets of the same licence are inserted after the replaced element
                            for (other in sequence - asset)
                                // ListIterator.add inserts before the cursor, so the inserted
                                // entries are not returned by next and are not matched again. For
                                // a licence of [icon, imageA, imageB], the icon replaces the entry
                                // and both images follow it.
                                with(other.toMedia()) { this.asset = other; iterator.add(this) }

                            edited = true
                        }
                    }

                    if (edited)
                        Event("cmdElementsCacheUpdated", key).post(0L)
                }
            }
        }
    }

    fun fetchAssets(
        type: BrandKitAssetType,
        context: Context?,
        onlyIfNewCredentials: Boolean = false,
        onError: ((String) -> Unit)? = null,
        callback: (success: Boolean) -> Unit
    ) {
        // The path comes from the type and scope, and the base URL from this context's endpoint.
        val endpoint = type.buildEndpoint(isCompany)
        // The response handler reads the context only through this weak reference, which may be
        // cleared by the time the reply arrives.
        val contextRef = WeakReference(context)
        // Fonts are fetched even when the brand kit is disabled; any other type reports success
        // without a request in that case.
        if (type == BrandKitAssetType.FONT || isBrandKitEnabled()) {
            // A false result means the same type and scope is already in flight: the callbacks
            // were queued and no second request is sent.
            if (addPendingRequest(type, onError, callback)) {
                FirestarterK<JSONArray>(
                    context,
                    endpoint,
                    baseUrl = this.endpoint
                    
                ) { result ->
                    val brandKit: JSONArray? = when {
                        result.result is JSONArray -> result.result as JSONArray
                        result.result != null && result.status != 403 -> {
                            logWarning(Exception("Weird result for $endpoint ${result.status}: ${result.result}"))
                            null
                        }
                        result.status < 300 -> JSONArray()
                        else -> null
                    }
                    if (brandKit != null) {
                        // Each branch logs broken items and skips them, stores the parsed list in
                        // the matching cache and returns the screen whose pagination timestamp is
                        // renewed; FOLDER and PALETTE return null, so no timestamp is set. Any
                        // other type throws inside the response handler.
                        val screen: Screen? = when (type) {
                            BrandKitAssetType.COLOR -> {
                                val parsed = ArrayList<BrandKitColor>()
                                brandKit.mapObjectsTo(parsed) { joItem ->
                                    try {
                                        BrandKitColor(joItem)
                                    } catch (e: Throwable) {
                                        logBrokenItem(joItem, e)
                                        null
                                    }
                                }
                                setBrandKitItems(parsed)
                                Screen.BRAND_KIT_COLORS
                            }
                            BrandKitAssetType.FONT -> {
                                val parsed = ArrayList<BrandKitFont>()
                                brandKit.mapObjectsTo(parsed) { joItem ->
                                    try {
                                        BrandKitFont(joItem)
                                    } catch (e: Throwable) {
                                        logBrokenItem(joItem, e)
                                        null
                                    }
                                }
                                setBrandKitFonts(parsed)
                                // Must follow setBrandKitFonts, because toFontFamilies reads
                                // brandKitFonts by default.
                                setBrandKitPages(toFontFamilies())
                                Screen.BRAND_KIT
                            }
                            BrandKitAssetType.FOLDER -> {
                                val map = brandKitContentsById
                                val parsed = ArrayList<FolderAsset>()
                                brandKit.mapObjectsTo(parsed) { joItem ->
                                    try {
                                        FolderAsset(joItem)
                                    } catch (e: Throwable) {
                                        logBrokenItem(joItem, e)
                                        null
                                    }
                                }
                                // The response is stored as the root folder list, under folder id
                                // 0.
                                map[0L] = parsed
                                null
                            }
                            BrandKitAssetType.PALETTE -> {
                                val parsed = ArrayList<BrandKitPalette>()
                                brandKit.mapObjectsTo(parsed) { joItem ->
                                    try {
                                        BrandKitPalette(joItem)
                                    } catch (e: Throwable) {
                                        logBrokenItem(joItem, e)
                                        null
                                    }
                                }
                                // Palettes and contents are kept in separate caches for the two
                                // scopes.
                                if (isCompany)
                                    Cache.companyBrandKitPalettes = CopyOnWriteArrayList(parsed)
                                else
                                    Cache.userBrandKitPalettes = CopyOnWriteArrayList(parsed)
                                null
                            }
                            BrandKitAssetType.CONTENT -> {
                                val parsed = ArrayList<BrandKitContent>()
                                brandKit.mapObjectsTo(parsed) { joItem ->
                                    try {
                                        BrandKitContent(joItem)
                                    } catch (e: Throwable) {
                                        logBrokenItem(joItem, e)
                                        null
                                    }
                                }
                                if (isCompany)
                                    Cache.companyBrandKitContents = CopyOnWriteArrayList(parsed)
                                else
                                    Cache.userBrandKitContents = CopyOnWriteArrayList(parsed)
                                Screen.BRAND_KIT_FIELDS
                            }
                            else -> throw IllegalArgumentException()
                        }

                        // The key joins the screen key, the scope and page 0, for example a
                        // company CONTENT fetch stamps "${screenKey(BRAND_KIT_FIELDS)}_company_0".
                        if (screen != null)
                            "${screenKey(screen)}_${if (isCompany) "company" else "user"}_0".getPaginationData().lastUpdate = System.currentTimeMillis()

                        // The first caller's callback runs before the queued waiters are released.
                        callback(true)

                        completePending(type, true, null)
                    } else {
                        // The message has two lines, the second depending on whether the device
                        // seems to be online.
                        val error = "${getString(R.string.could_not_access_your_brand_kit)}\n${
                            getString(if (isOnline(contextRef.get())) R.string.please_try_again_soon else R.string.please_check_your_connection)
                        }"
                        // The first caller sees the error through onError when given. Otherwise it
                        // is shown as a snackbar on a ToolbarActivity, or else as a toast, and it
                        // is not shown at all when the context is gone.
                        if (onError != null)
                            onError(error)
                        else {
                            val snackbar = (contextRef.get() as? ToolbarActivity)
                                ?.showSnackbar(error, color = getColorResource(contextRef.get(), R.color.error))
                            if (snackbar == null)
                                contextRef.get()?.toast(error)
                        }

                        callback(false)

                        completePending(type, false, error)
                    }
                }
            }
        } else callback(true)
    }

    fun fetchFonts(
        fragment: Fragment? = null,
        context: Context? = null,
        onlyIfNewCredentials: Boolean = false,
        companyContextIncluded: Boolean = false,
        includeSupportedFonts: Boolean = true,
        callback: (Boolean) -> Unit
    ) {
        // Each flag true means that source needs no fetch. When not signed in, both brand kit
        // sources count as loaded, and without a workspace the workspace fonts do too.
        // onlyIfNewCredentials forces both to be fetched, and with companyContextIncluded false
        // the other scope is skipped. Example: USER_ASSETS, signed in, with a workspace and loaded
        // fonts, both options false, so both flags are true.
        val userFontsLoaded = Ref.BooleanRef().apply {
            element = !isSignedIn() ||
                    !onlyIfNewCredentials && (
                    if (isCompany)
                        !companyContextIncluded || USER_ASSETS.brandKitFonts != null
                    else
                        brandKitFonts != null
                    )
        }
        val companyFontsLoaded = Ref.BooleanRef().apply {
            element = !isSignedIn() || !hasWorkspace() ||
                    !onlyIfNewCredentials && (
                    if (isCompany)
                        brandKitFonts != null
                    else
                        !companyContextIncluded || COMPANY_ASSETS.brandKitFonts != null
                    )
        }
        // When the preference is missing, the default is the current time, so the fonts count as
        // loaded only if AppConfig.updatedAt is not earlier than that.
        val supportedFontsLoaded = Ref.BooleanRef().apply {
            element = !includeSupportedFonts || Fonts.supportedFonts.isNotEmpty() &&
                    prefs.getLong("prefsKeyLastConfigUpdate", System.currentTimeMillis()) <= AppConfig.updatedAt
        }

        // Every completion calls this. The callback fires once all three flags are true and the
        // fragment, if given, is still usable, so a fetch that finishes last after the fragment is
        // gone calls nothing.
        fun dismissIfUnavailable() {
            if (userFontsLoaded.element && companyFontsLoaded.element && supportedFontsLoaded.element
                    && (fragment == null || fragment.isUsable())
            ) {
                notifyFontsChanged(fragment?.activity ?: context)
                callback(false)
            }
        }

        // The callback gets true when nothing needs a fetch, and false after fetches have
        // finished; the completions ignore the fetch result, so a failed fetch still counts as
        // done.
        if (userFontsLoaded.element && companyFontsLoaded.element && supportedFontsLoaded.element)
            callback(true)

        if (!userFontsLoaded.element)
            (if (isCompany) USER_ASSETS else this).fetchAssets(BrandKitAssetType.FONT, fragment?.activity ?: context, false) {
                userFontsLoaded.element = true
                dismissIfUnavailable()
            }

        if (!companyFontsLoaded.element)
            (if (isCompany) this else COMPANY_ASSETS).fetchAssets(BrandKitAssetType.FONT, fragment?.activity ?: context, false) {
                companyFontsLoaded.element = true
                dismissIfUnavailable()
            }

        if (!supportedFontsLoaded.element)
            Fonts.fetchSupportedFonts(fragment?.activity ?: context) {
                supportedFontsLoaded.element = true
                dismissIfUnavailable()
            }
    }

    /**
     * Returns the request object. Each licence's resources are parsed into assets of their own
     * type, resources of unknown type are dropped, and the assets are grouped by licence id before
     * they replace mediaByLicenseId.
     */
    internal fun fetchLicenses(
        context: Context?,
        checkOwnedLicensesChanged: Boolean = false,
        callback: (success: Boolean) -> Unit
    ): FirestarterK<JSONArray> = FirestarterK(
        context,
        "business/marketplace/licences",
        baseUrl = AppConfig.apiBase()
    ) {
        val assetsByLicenseId = LinkedHashMap<String, MutableList<BrandKitItem>>()

        it.result?.let { licences ->
            licences.forEach<JSONObject> { joLicense ->
                val id = joLicense.getString("licence_id")
                val resources = joLicense.optJSONArray("resources")
                // The resources array is removed before each resource gets the licence attached;
                // otherwise the licence would contain the resource that contains it, a cycle.
                joLicense.remove("resources")

                resources.forEach<JSONObject> { joAsset ->
                    joAsset.put("licence", joLicense)
                    val type = BrandKitAssetType.parseType(joAsset.getString("type"))
                    val asset = type?.createAsset(joAsset)
                    asset?.context = this@BrandKitContext
                    if (asset != null) {
                        val assets = assetsByLicenseId[id]
                        if (assets != null)
                            assets += asset
                        else
                            assetsByLicenseId[id] = mutableListOf(asset)
                    }
                }
            }
        }

        // No body counts as failure except with 204, which leaves an empty map, so every licence
        // is cleared.
        if (it.result == null && it.status != HttpURLConnection.HTTP_NO_CONTENT) {
            callback(false)
        } else {
            var eventCmdNotifyOwnedLicensesChanged = false

            // Snapshots of all licensed media before and after the swap are compared, and the
            // change event is posted only when diff of the two is non-empty.
            if (checkOwnedLicensesChanged) {
                val mediaBefore = mutableListOf<BrandKitItem>().apply {
                    Cache.allMediaByLicenseId().forEach {
                        addAll(it.value)
                    }
                }

                mediaByLicenseId = assetsByLicenseId

                val mediaAfter = mutableListOf<BrandKitItem>().apply {
                    Cache.allMediaByLicenseId().forEach {
                        addAll(it.value)
                    }
                }

                val removed = diff(mediaBefore, mediaAfter)
                if (removed.isNotEmpty())
                    eventCmdNotifyOwnedLicensesChanged = true
            } else {
                mediaByLicenseId = assetsByLicenseId
            }

            if (eventCmdNotifyOwnedLicensesChanged)
                Event("cmdNotifyOwnedLicensesChanged").post(0L)

            callback(true)
        }
    }

    /**
     * Of the contents with this key, returns the one with the largest assetId: ids 5 and 9 give 9.
     * Returns null when there is no match or no contents are loaded.
     */
    fun findContent(key: String): BrandKitContent? = brandKitContents?.filter { it.contentKey == key }?.maxByOrNull { it.assetId }

    /**
     * Calls back with null when no content matches; otherwise the content loads its asset for this
     * context.
     */
    fun <T : BrandKitItem> loadContent(key: String, context: Context?, callback: (T?) -> Unit) {
        val content = findContent(key)
        if (content != null)
            content.getAsset(context, this, callback)
        else
            callback(null)
    }

    /**
     * Builds a new palette on each access from a fresh copy of the colors, or null when there are
     * none. The name gets a scope suffix when this is a workspace context or the user has a
     * workspace.
     */
    val palette: BrandKitPalette?
        get() {
            val colors = brandKitItems
            if (colors.isNullOrEmpty()) return null

            return BrandKitPalette().apply {
                name = if (this@BrandKitContext.isCompany || hasWorkspace())
                    formatString(R.string.s1_s2_in_brackets, getString(R.string.brand_kit_colors), getString(if (this@BrandKitContext.isCompany) R.string.workspace_assets else R.string.my_assets))
                else
                    getString(R.string.brand_kit_colors)
                this.colors = brandKitItems!!.toMutableList()
            }
        }

    /** True if the root folder list has a logo folder, or a root image is referenced by a logo content */
    val hasLogo: Boolean
        get() = brandKitContentsById[0L]?.any { it.name.equals(BrandKitAssetType.LOGO.name, ignoreCase = true) } == true ||
                brandKitImagesById[0L]?.any { image ->
                    brandKitContents?.any { content ->
                        content.assetId == image.assetId && content.assetType == BrandKitAssetType.LOGO
                    } == true
                } == true

    /**
     * Null means either that the type has no list here (such as FOLDER) or that the list is not
     * loaded, which loadIfNeeded treats as a reason to fetch.
     */
    fun getItems(type: BrandKitAssetType): List<BrandKitItem>? = when (type) {
        BrandKitAssetType.COLOR -> brandKitItems
        BrandKitAssetType.FONT -> brandKitFonts
        BrandKitAssetType.PALETTE -> brandKitPalettes
        BrandKitAssetType.CONTENT -> brandKitContents
        else -> null
    }

    /**
     * The default argument needs the fonts to be loaded, because of the !!. Fonts of the same
     * family share one FontFamily, found through its equality. Each font's ttf sources are added
     * as styles by variant, a later font overwrites the same variant, and the last font sets
     * isCustom.
     */
    fun toFontFamilies(fonts: List<BrandKitFont> = brandKitFonts!!) =
        mutableListOf<FontFamily>().apply {
            fonts.forEach { font ->
                FontFamily(font.family).let {
                    if (contains(it)) get(indexOf(it))
                    else {
                        add(it)
                        it
                    }
                }.apply {
                    context = this@BrandKitContext
                    isCustom = font.uploaded || font.licensed

                    font.sources.filter { it.type == "ttf" }.forEach { file ->
                        styles[variantName(file.variant)] = absoluteUrl(file.source)
                    }
                }
            }

            // Families are sorted by name only when there is more than one.
            if (size > 1)
                sortWith(FontNameComparator())
        }

    /**
     * The same base URL for every context; the scope is in the path from buildEndpoint.
     */
    val endpoint: String
        get() = AppConfig.apiBase()

    /** The request base of brand kit requests, [endpoint]. */
    fun apiBase(): String = endpoint

    /** The editor's contexts only pick assets for a design: their lists are not edited. */
    fun isViewOnly() = isEditor

    fun isReadOnly() = isViewOnly()

    val isRestricted: Boolean
        get() = isViewOnly()

    /** Whether this context's own lists take uploads: all but the editor's, which only pick. */
    val allowsUpload: Boolean
        get() = !isViewOnly()

    /** The contexts where the brand kit's texts and other items are edited, the managing ones. */
    fun isEditing() = isManager

    /** The editor's contexts, where an item is picked for the design. */
    fun isPicker() = isEditor

    /** The placeholder contexts show the brand kit's placeholder sections above the items. */
    val showsPlaceholders: Boolean
        get() = isPlaceholderSetup

    /** In the placeholder contexts a logo is added apart from the icons, for the primary logo. */
    fun hasSeparateLogoAdd() = isPlaceholderSetup

    val usesPrimaryHeader: Boolean
        get() = hasSeparateLogoAdd()

    /**
     * For a type that the context caches, fetches its assets when none are cached yet, runs
     * [callback] once they are there, and returns false; other types return true, for the caller
     * to fetch them.
     */
    fun loadIfNeeded(type: BrandKitAssetType, context: Context?, callback: (Boolean) -> Unit): Boolean {
        // Types that are not cacheable are left to the caller, which is told by the true result.
        if (!type.isCacheable)
            return true
        if (getItems(type) == null)
            fetchAssets(type, context, callback = callback)
        else
            callback(true)
        return false
    }

    companion object {
        /**
         * Waiting requests are keyed by asset type ordinal and kept per scope, so the same type
         * requested from COMPANY_ASSETS and EDITOR_COMPANY_ASSETS shares one request.
         */
        private val pending = SparseArray<MutableList<PendingRequest>>()
        private val pendingForCompany = SparseArray<MutableList<PendingRequest>>()

        /**
         * The workspace scope is used when useWorkspaceAssets allows it; the helpers below return
         * the same choice for other roles or under other names.
         */
        fun forAssets(): BrandKitContext = if (useWorkspaceAssets()) COMPANY_ASSETS else USER_ASSETS

        fun forEditor(): BrandKitContext = if (useWorkspaceAssets()) EDITOR_COMPANY_ASSETS else EDITOR_USER_ASSETS

        fun forPlaceholders(): BrandKitContext = if (useWorkspaceAssets()) COMPANY_PLACEHOLDERS else USER_PLACEHOLDERS

        fun current(): BrandKitContext = forAssets()

        fun defaultContext(): BrandKitContext = forAssets()

        val defaultContext: BrandKitContext get() = forAssets()

        val assets: BrandKitContext get() = forAssets()

        fun defaultPlaceholderContext(): BrandKitContext = forPlaceholders()

        fun userAssets(): BrandKitContext = USER_ASSETS

        fun editorUserAssets(): BrandKitContext = EDITOR_USER_ASSETS

        /**
         * Items with a data field are logged as errors, and those without it are logged at level
         * 5.
         */
        fun logBrokenItem(joItem: JSONObject, e: Throwable?) {
            if (joItem.has("data"))
                logError(Exception("Broken library item: $joItem", e))
            else
                log(5, Exception("Broken library item, missing data: $joItem", e))
        }
    }
}
