/*
 * Lets the user search an online marketplace of stickers and vector elements and pick one for a
 * design, building on ElementPicker and the SearchOptions filters. fetchItems first runs the
 * license check. fetchFromMarketplace then builds a paged search URL, turns each JSON result into
 * an EditorElement, stores the page in Cache.elementsByKey under defaultCacheKey and hands it back
 * to the list. A tap goes through onElementClick, which picks one of several outcomes: open a
 * brand-kit asset, send the user to an upgrade, ask for license acceptance, open a payment screen
 * answered in onActivityResult, license a purchase in place, or post the element at once as an
 * Event. The search query and filter sets decide defaultCacheKey, and fetch callbacks drop results
 * whose key no longer matches it.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import app.model.MediaAsset
import app.display.accentColor
import app.display.applyWindowInsets
import app.display.colorHex
import app.display.defaultPrefs
import app.display.dimen
import app.display.formattedString
import com.dorderio.core.util.getObject
import app.display.longValue
import app.display.putLong
import app.display.putString
import app.display.stringOf
import app.display.stringValue
import app.display.themeDrawable
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.activity.main.MediaLicensePaymentActivity
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.getRecyclerPagination
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.handleLicensedAssets
import com.dorderio.app.utilities.isShutterstockEnabled
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.app.utilities.obtainLicense
import com.dorderio.app.utilities.openAsset
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.trimForLog
import com.dorderio.app.utilities.upgrade
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.alertCompat
import org.jetbrains.anko.doAsync
import com.dorderio.core.util.inflate
import com.dorderio.core.util.readable
import com.dorderio.core.util.showSafely
import app.display.string
import com.dorderio.core.util.toJson
import com.facebook.R as FacebookR
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.editor.MaxDimensionComparator
import app.callbacks2.AppConfig
import app.ui2.EditorActionListener
import app.dialogs.Hosts as ServerUrls
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject
import app.core.args
import app.core.decodeBase64
import app.core.fromHtml
import com.dorderio.core.util.hideProgress
import app.core.log
import app.core.logException
import app.core.openUrl
import app.core.toolbarActivity
import app.core.isAlive
import com.dorderio.core.util.setPaddingBottom
import java.lang.ref.WeakReference

/**
 * Open for subclasses; usesCategories is true only when the instance is a StickerPicker.
 */
open class OnlineElementPicker : ElementPicker(), SearchOptions {

    /**
     * Marketplace configuration, also exposed as marketplaceConfig through delegation. While it is
     * null, fetchFromMarketplace starts loadConfig in the background, and the legacy-model and
     * subscription rules are not applied to results.
     */
    var searchOptions: SearchOptions.MarketplaceConfig? = null

    /**
     * Read from the argBrandKitContext ordinal, where a negative value means none. A company
     * context skips the payment, purchase and direct-selection branches of onElementClick.
     */
    var brandKitContext: BrandKitContext? = null

    /**
     * Set from argAddOwnElements. It is sent as the flag of cmdMediaSelected events, and in
     * onItemClick it lets the element's content load before selection.
     */
    var addOwnElements = false

    /**
     * Read from argSearchType. When it is null, a new search string calls retryOrUpdate. Otherwise
     * the picker refreshes only while visible, but it also accepts the query while the toolbar
     * activity is running.
     */
    final override var searchType: String? = null
        private set

    var includedInSubscription: Boolean = false


    val pickerScreen = Screen.ONLINE_ELEMENT_PICKER

    override val categoryDescription = elementPicker.dropDown.stickerCategory.key
    override val searchDescription = elementPicker.textField.searchStickers.key

    var searchFilter = ""

    /**
     * Provider filter behind getProviders and setProviders. While it is empty, itemsCopy is empty
     * and fetchItems does not query the marketplace.
     */
    var categoryNames: MutableSet<String> = HashSet()

    /**
     * Backs getCosts and setCosts. emptyViewType treats a full provider selection as unfiltered
     * only while this set is empty.
     */
    var excludedNames: MutableSet<String> = HashSet()
    /**
     * Backing sets for getCollections and getOrientations.
     */
    var includedNames: MutableSet<String> = HashSet()
    var tagNames: MutableSet<String> = HashSet()

    /**
     * Delegates to searchOptions, so writing either property changes the same value.
     */
    override var marketplaceConfig: SearchOptions.MarketplaceConfig? by this::searchOptions

    override var waitingForProviders = false

    /**
     * Initialised by calling getDefaultSearchType during construction, so the value comes from
     * whichever override is in effect.
     */
    private var searchPath = getDefaultSearchType()

    override fun getSearchPath() = searchPath

    override fun setSearchPath(path: String) {
        searchPath = path
    }

    override fun getProviders() = categoryNames

    override fun setProviders(new: MutableSet<String>) {
        categoryNames = new
    }

    override fun getCosts() = excludedNames

    override fun setCosts(new: MutableSet<String>) {
        excludedNames = new
    }

    override fun getCollections() = includedNames

    override fun setCollections(new: MutableSet<String>) {
        includedNames = new
    }

    override fun getOrientations() = tagNames

    override fun setOrientations(new: MutableSet<String>) {
        tagNames = new
    }

    /**
     * Maps the search-unset flag onto the superclass's pending-refresh flag.
     */
    override fun setSearchUnset(set: Boolean) = setPendingRefresh(set)

    /**
     * The flow the selection belongs to, read from argMediaPickingFlow by enum name. It is passed
     * in every selection Event and to the payment screen. LIBRARY_LOGO turns off the purchase
     * branch below and the stock provider in includesShutterstock.
     */
    var mediaPickingFlow = MediaPickingFlow.EDITOR_IMAGE

    override val screen get() = pickerScreen

    /**
     * Branches are tested in order and the first match wins. Example: take a paid "sstk" item
     * outside the subscription, with a price code and 0 credits. It skips both upgrade branches
     * and shows the license dialog if the stored acceptance time is not later than the license
     * update time. After acceptance the call repeats, passes the license branch and opens the
     * payment screen, unless the context is a company one.
     */
    override fun onElementClick(item: MarketplaceItem, v: View, position: Int) {
        val notIncludedInSubscription = !item.includedInSubscription
        // True only for a company brand-kit context; a null context counts as false.
        val companyContext = brandKitContext?.isCompany == true

        // Items that already hold a brand-kit asset are used directly. The host is closed unless
        // it is a DrawerActivity, which opens the asset itself; the event is posted in both cases.
        if (item.asset != null) {
            trackSelection(item)
            if (activity !is DrawerActivity)
                close()
            else
                activity?.openAsset(item.asset, null)
            Event(
                "cmdBrandKitElementSelected",
                data = item.asset,
                extra = brandKitContext,
                flow = mediaPickingFlow
            ).post(0L)
        } else if (notIncludedInSubscription && item.paid && item.businessUpsell && item.requiredCredits == 0) {
            // A paid business-upsell item outside the subscription that needs no credits is not
            // selected; the user is sent to the business upgrade page instead.
            trackSelection(item)
            activity?.openUrl(
                AppConfig.businessUpgradeUrl()


            )
        } else if (notIncludedInSubscription && item.paid && item.priceCode == null && item.requiredCredits == 0) {
            // A paid item with no price code and no credits can only be unlocked by an upgrade.
            // The reason text names its content type, falling back to "vector".
            trackSelection(item)
            upgrade(activity, "Use paid ${item.contentType ?: "vector"}")
        } else if (item.paid && item.provider == "sstk" &&
            getPrefs().longValue("prefsKeyTimeAcceptedShutterstockLicense") <=
            getPrefs().longValue("prefsKeyShutterstockLicenseLastUpdated")
        ) {
            // The latest Shutterstock license has not been accepted yet
            val timeShownLicense = System.currentTimeMillis()
            // The time is taken before the dialog opens and stored on accept, so the acceptance is
            // dated when the text was shown, not when the button was pressed.
            alertCompat {
                // A plain TextView holds the HTML license text, so its link, taken from prefs or
                // else from AppConfig, can be made clickable.
                val tv = this@OnlineElementPicker.inflate(R.layout.dialog_text) as TextView
                tv.text = formattedString(
                    R.string.you_can_use_all_shutterstock_imagery_in_s1_etc_accept_s2,
                    AppConfig.appName(),
                    defaultPrefs().getString("prefsKeyShutterstockLicenseUrl", AppConfig.shutterstockLicenseUrl())!!
                ).fromHtml()!!
                // A link tap opens WebContainerActivity with the url passed as the "text" extra.
                SelectableLinkMovementMethod.applyTo(tv, false) { url ->
                    tv.context?.let { it.startActivity(it.intentFor<WebContainerActivity>("text" to url)) }
                }
                customView = tv
                positiveButton(R.string.accept_license) {
                    // With this time stored, the repeated onElementClick passes the license branch
                    // as long as the time is later than the license update time.
                    getPrefs().putLong("prefsKeyTimeAcceptedShutterstockLicense", timeShownLicense)
                    onElementClick(item, v, position)
                }
                // Cancel only closes the dialog; nothing is tracked or selected.
                negativeButton(android.R.string.cancel) { }
            }.showSafely()
        } else if (notIncludedInSubscription && !companyContext && item.paid) {
            trackSelection(item)
            // Example: with a cache key K and position 3, the shared-element name is "K_3". It is
            // passed to the payment screen so both sides use the same name.
            val transitionName = "${defaultCacheKey}_$position"
            val intent = activity?.intentFor<MediaLicensePaymentActivity>(
                "item" to item.toJson(),
                "argBrandKitContext" to (brandKitContext?.ordinal ?: -1),
                "argMediaPickingFlow" to mediaPickingFlow.name,
                "argTransitionName" to transitionName
            )
            // Returns without starting anything when the fragment has no activity. Otherwise the
            // result comes back to onActivityResult under 4122.
            val activity = activity ?: return
            // The row's ivImage, or the whole row if it has none, is the shared element of the
            // transition.
            startActivityForResult(
                intent,
                4122,
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity,
                    v.findViewById<View>(R.id.ivImage) ?: v,
                    transitionName
                ).toBundle()
            )
        } else if (!companyContext && item.purchaseJson != null && mediaPickingFlow != MediaPickingFlow.LIBRARY_LOGO) {
            // Items with purchase data are licensed in place, except in a company context or the
            // library logo flow. The progress indicator stays up until the license callback runs.
            showProgress(R.string.processing)
            // The weak reference lets the callback check whether this fragment is still alive
            // without holding it.
            val fragmentRef = WeakReference(this)
            activity?.obtainLicense(
                item.joPurchase,
                contentType = item.contentType,
                brandKitContext = brandKitContext ?: BrandKitContext.defaultContext(),
                assetType = BrandKitAssetType.ICON
            ) { assets ->
                // The licence is answered: "Processing" ends, whatever came of it.
                hideProgress()
                // Assets are handled only when the result is not null and the fragment is still
                // alive; otherwise no selection is made here.
                if (assets != null && fragmentRef.get()?.isAlive == true) {
                    handleLicensedAssets(assets) {
                        trackSelection(item)
                        // Outside a DrawerActivity the picker is a standalone screen, so the host
                        // is closed after selection.
                        // In the editor the picker is a pull-out, and the design stays open.
                        if (this@obtainLicense !is DrawerActivity && this@obtainLicense !is EditorActivity)
                            this@obtainLicense.finish()
                        // A licensed MediaAsset is preferred. Without one, the item is sent as
                        // online-URL Media that carries its license data, with a 500 delay like
                        // the direct branch below.
                        val asset = assets.firstOrNull { it is MediaAsset } as MediaAsset?
                        if (asset != null) {
                            Event(
                                "cmdBrandKitElementSelected",
                                data = asset,
                                extra = brandKitContext,
                                flow = mediaPickingFlow
                            ).post(0L)
                        } else {
                            val media = Media(Media.typeOnlineUrl)
                            media.copyLicenseDataFrom(item)
                            Event(
                                "cmdMediaSelected",
                                data = brandKitContext,
                                media = media,
                                flow = mediaPickingFlow,
                                flag = addOwnElements
                            ).post(500L)
                        }
                    }
                    return@obtainLicense
                }

                if (fragmentRef.get()?.isAlive == true && !notIncludedInSubscription && !item.includedInSubscription)
                    onElementClick(item, v, position)
            }
        } else if (!companyContext) {
            // Any other item outside a company context is selected directly: the picker closes and
            // the element is posted as online-URL Media along with the add-own flag.
            trackSelection(item)
            close()
            val media = Media(Media.typeOnlineUrl)
            media.copyLicenseDataFrom(item)
            Event(
                "cmdMediaSelected",
                data = brandKitContext,
                media = media,
                flow = mediaPickingFlow,
                flag = addOwnElements
            ).post(500L)
        } else
            super.onElementClick(item, v, position)
    }

    /**
     * The list also counts as loading while no search providers are cached.
     */
    override val isLoading: Boolean get() = super.isLoading || Cache.searchProviders.isEmpty()

    /**
     * View types below -4 come from emptyViewType and show the nothing-found row; every other type
     * goes to the superclass.
     */
    override fun createEmptyHolder(v: View, viewType: Int): AbstractItemHolder =
        if (viewType < -4) NothingFoundViewHolder(v) else super.createEmptyHolder(v, viewType)

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<MarketplaceItem> =
        if (viewType < -4) NothingFoundViewHolder(v) else super.createEmptyHolder(v, viewType)

    /**
     * Off in the library logo flow; otherwise it follows the app setting.
     */
    override fun includesShutterstock() =
        mediaPickingFlow != MediaPickingFlow.LIBRARY_LOGO && isShutterstockEnabled()

    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        super.restoreInstanceState(savedInstanceState)

        elementPicker.stickerList.set(recyclerView)

        // Inside a DrawerActivity, the bottom navigation height is added to the list's own bottom
        // padding and window insets are applied.
        if (activity is DrawerActivity) {
            val view = recyclerView
            val paddingBottom = view.paddingBottom
            view.setPaddingBottom(dimen(R.dimen.bottom_navigation_height) + paddingBottom)
            recyclerView.applyWindowInsets()
        }
    }

    /**
     * Searches the marketplace for elements matching [query], caches them and calls back with the results,
     * or with null if the request failed.
     */
    fun fetchFromMarketplace(refresh: Boolean, query: String, callback: (List<MarketplaceItem>?) -> Unit) {
        // The key is captured here so a response that arrives after the query or category changed
        // is cached under its own key and not handed to the list.
        val cacheKey = defaultCacheKey
        val paginationData = getRecyclerPagination()
        if (searchOptions == null)
            // The config loads in the background, and this request goes out without waiting for
            // it.
            doAsync { loadConfig() }

        // A refresh asks for page 1. A later page asks for lastPage plus one, so lastPage 2 asks
        // for page 3.
        val url = buildSearchUrl(query, getPageSize(), if (!refresh) 1 + paginationData.lastPage else 1)
        FirestarterK<Any>(activity, url, baseUrl = ServerUrls.marketplace()) { response ->
            val results = response.result as? JSONArray
                ?: if (response.status < 300 || response.status == 404 || response.status == 412) JSONArray() else null

            // Without a JSON array, a status below 300 or a 404 or 412 counts as an empty page,
            // while any other status gives null. A 412 is also logged.
            if (response.status == 412)
                logException(Exception("Unexpected result for $url: ${response.result}"))

            if (results != null) {
                // A refresh resets lastPage to 0 before counting, so it is 1 after the first page.
                if (refresh)
                    paginationData.lastPage = 0

                // Paging continues while a page returns any result; an empty page stops it.
                paginationData.lastPage++
                paginationData.isMorePages = results.length() > 0
                val elements = ArrayList<MarketplaceItem>()

                for (i in 0 until results.length()) {
                    try {
                        // Each result is parsed inside its own try, so a malformed entry is logged
                        // and skipped without losing the rest of the page.
                        val joElement = results.getJSONObject(i)
                        val joData = joElement.getJSONObject("data")
                        joElement.remove("data")
                        // When marketplace.one_off is present, this license id becomes the element
                        // id instead of id.
                        val licenseId = joElement.optJSONObject("marketplace")?.string("one_off")
                        joElement.remove("data")
                        val element = EditorElement(licenseId ?: joElement.getString("id"), ElementType.sticker)
                        element.provider = joElement.getString("provider")
                        // A missing model becomes "business" when the license id contains
                        // "_essential_", and stays null otherwise.
                        element.model = joElement.string("model")
                            ?: if (licenseId?.contains("_essential_") == true) "business" else null
                        element.collection = joElement.string("collection")

                        // Elements whose model is one of the configured legacy models are dropped.
                        if (element.model != null && searchOptions?.allLegacyModels?.contains(element.model) == true)
                            continue

                        // A model other than free, oneoff or subscription is rewritten to
                        // "subscription" when the element's collection is listed as a subscription
                        // collection.
                        if (element.collection != null && element.model != "free" && element.model != "oneoff" &&
                            element.model != "subscription" &&
                            searchOptions?.subscription?.contains(element.collection) == true
                        )
                            element.model = "subscription"

                        element.description = joElement.string("description")
                        element.versions = ArrayList()
                        element.contentType = joElement.getString("type")
                        element.priceCode = joElement.optJSONObject("marketplace")?.string("price_code")

                        // Each object entry in data becomes a version named by its key, and
                        // non-object entries are skipped. A missing url, width or height throws,
                        // and the element is dropped.
                        for (key in joData.keys()) {
                            joData.optJSONObject(key)?.let {
                                (element.versions as MutableList<MarketplaceItem.Version>).add(
                                    MarketplaceItem.Version(
                                        key,
                                        it.getString("url"),
                                        it.getDouble("width").toFloat(),
                                        it.getDouble("height").toFloat()
                                    )
                                )
                            }
                        }

                        val versions = element.versions as MutableList<MarketplaceItem.Version>
                        if (versions.size > 1)
                            // MaxDimensionComparator decides which version is last, and last()
                            // below supplies the element url.
                            versions.sortWith(MaxDimensionComparator<MarketplaceItem.Version>())

                        // Pick the best thumbnail among the available versions
                        val bestThumb = element.getBestThumbVersion(isTablet)!!
                        // When the thumbnail has no positive size, the first version with positive
                        // width and height gives the size. If no version has one, first throws and
                        // the element is dropped.
                        element.size = if (bestThumb.width > 0f && bestThumb.height > 0f) bestThumb.size
                        else element.versions!!.first { it.width > 0f && it.height > 0f }.size
                        element.thumbUrl = bestThumb.url
                        element.url = element.versions!!.last().url
                        // An element is a vector when provider_data.is_eps is true or its url ends
                        // in .svg, ignoring case. Vectors are also marked as clean icons.
                        element.isVector = joElement.optJSONObject("provider_data")?.optBoolean("is_eps") == true ||
                                element.url?.endsWith(".svg", true) == true
                        element.cleanIcon = element.isVector
                        element.setPurchaseData(joElement)

                        // On a later page, elements already in the list are skipped, and equal
                        // elements within one page are added only once.
                        if (!refresh && items.contains(element))
                            continue

                        if (!elements.contains(element))
                            elements.add(element)
                    } catch (e: Throwable) {
                        log(6, e)
                    }
                }

                // A refresh replaces the cache entry and stamps its time. A later page appends to
                // the entry, and if the entry is missing the failure is only logged.
                if (refresh) {
                    putCacheTime(cacheKey)
                    Cache.elementsByKey[cacheKey] = elements.toMutableList()
                } else {
                    val cached = Cache.elementsByKey[cacheKey]
                    if (cached != null)
                        cached.addAll(elements)
                    else
                        logException(Exception("Broken pagination for key $cacheKey, now is ${defaultCacheKey}"))
                }

                // Results reach the callback only if the key is unchanged, checked both before and
                // after the license lookup, which runs off the main thread.
                if (cacheKey == defaultCacheKey) {
                    callback.doAsync {
                        val withLicenses = elements.withLicenses(MediaAsset::class.java)
                        uiThread { if (cacheKey == defaultCacheKey) it(withLicenses as List<MarketplaceItem>) }
                    }
                }
            } else if (cacheKey == defaultCacheKey)
                // A failed request reports null only while the key is unchanged; otherwise the
                // callback is not called.
                callback(null)
        }
    }

    override fun getHostActivity(): Activity? = activity

    /**
     * The stored query list falls back to icon, logo and vector when empty. The user's query wins;
     * otherwise a random stored query is used, so two calls can return different defaults.
     */
    fun getDefaultSearchQuery(): String {
        val queries = defaultPrefs().getObject(
            "prefsKeyDefaultElementSearchQueries",
            object : TypeToken<MutableList<String>>() {}
        )
        if (queries.isEmpty()) {
            queries.add("icon")
            queries.add("logo")
            queries.add("vector")
        }
        return if (searchQuery.isNotEmpty()) searchQuery else queries.random()
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (visible)
            // Broadcasts the current query when the picker becomes visible; the handler below
            // ignores events whose number is 0.
            Event("cmdNewSearchString", searchQuery).post(0L)
    }

    /**
     * Loads sticker category names. A failed request shows an error only while the picker is
     * visible.
     */
    override fun fetchCategories() {
        FirestarterK<JSONArray>(activity, "api/search/category?type=sticker") {
            val result = it.result
            if (result != null) {
                val categories = ArrayList<String>()
                // Skip categories carrying the brand name
                result.mapJsonArrayTo(categories) { joCategory ->
                    joCategory.string("name")?.takeIf { name -> !name.contains("examplebrand", true) }
                }
                setCategories(categories)
            } else if (isVisibleToUser)
                showRequestError()
        }
    }

    /**
     * Empty while no provider is selected. Otherwise it is the cached media for the current key
     * with licenses attached, or the superclass copy when nothing is cached.
     */
    override val itemsCopy: List<MarketplaceItem> get() =
        if (categoryNames.isEmpty())
            emptyList()
        else
            Cache.mediaByKey[defaultCacheKey]?.withLicenses(MediaAsset::class.java) as List<MarketplaceItem>? ?: super.itemsCopy

    /**
     * The license check runs first, with the rest in its callback; super.fetchItems is called
     * right after the check starts, not inside the callback.
     */
    override fun fetchItems(refresh: Boolean) {
        requestLicenseCheck { isValidLicense ->
            val query = getDefaultSearchQuery()
            val key = defaultCacheKey

            // With a valid license and at least one provider, pages come from the marketplace. A
            // null result shows an error, and loading is cleared either way.
            if (isValidLicense && categoryNames.isNotEmpty()) {
                fetchFromMarketplace(refresh, query) { items ->
                    if (items == null)
                        showRequestError()
                    else if (refresh)
                        setCachedItems(items)
                    else
                        addItems(items)

                    clearLoading()
                }
            } else if (key == defaultCacheKey) {
                // Without providers, a valid refresh reloads from the cache; an invalid license
                // shows an error only while the picker is visible.
                if (isValidLicense && refresh)
                    refreshFromCache()
                else if (!isValidLicense) {
                    if (isVisibleToUser) showRequestError()
                }

                clearLoading()
            }
        }

        super.fetchItems(refresh)
    }

    override val emptyMessageRes: Int get() = if (searchQuery.isNotEmpty()) R.string.no_results else 0

    /**
     * Example: with no query, the offset is 1 when providers are cached but none is selected, and
     * 0 otherwise. A query with a narrowed filter gives 1. The result is -4 or -5, and -5 shows
     * NothingFoundViewHolder.
     */
    override val emptyViewType: Int get() {
        val offset = if (searchQuery.isEmpty() ||
            (categoryNames.size >= getSupportedProviders().size && excludedNames.isEmpty())
        ) {
            if (Cache.searchProviders.isNotEmpty() && categoryNames.isEmpty()) 1 else 0
        } else 1
        return -4 - offset
    }

    override fun onItemClick(v: View, position: Int) {
        val item = items[position]
        val element = item as? EditorElement

        // Own elements whose url still equals their id first fetch the sticker by id. Base64
        // content becomes svgString, otherwise the thumbnail url is used, and then the superclass
        // click runs.
        if (addOwnElements && element != null && item.url == element.id) {
            setLoading2(true)

            FirestarterK<JSONObject>(activity, "api/search/sticker?id=${(item as EditorElement).id}") { response ->
                doAsync {
                    val result = response.result
                    if (result != null) {
                        val svgString = try {
                            // Content that fails to decode is logged and treated as missing, so
                            // the thumbnail url is used instead.
                            result.string("content")?.let { String(decodeBase64(it), Charsets.UTF_8) }
                        } catch (e: Throwable) {
                            logException(e)
                            null
                        }
                        var url: String? = null
                        if (svgString != null)
                            (item as EditorElement).svgString = svgString
                        else
                            url = item.thumbUrl
                        item.url = url
                        // The size is replaced only when both width and height are present.
                        if (result.has("width") && result.has("height"))
                            (item as EditorElement).size = Size(result.optInt("width", 200), result.optInt("height", 200))
                        // Loading is cleared and the superclass click runs on the main thread,
                        // after the item has been updated.
                        uiThread {
                            it.clearLoading()
                            super@OnlineElementPicker.onItemClick(v, position)
                        }
                    } else
                        uiThread { it.showRequestError() }
                }
            }
        } else
            super.onItemClick(v, position)
    }

    /**
     * Handles the payment screen's answer (4122). The progress indicator is hidden, and on success
     * a standalone host is finished while a DrawerActivity stays open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 4122) {
            hideProgress()
            if (resultCode == Activity.RESULT_OK && activity !is DrawerActivity)
                activity?.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (args.containsKey("argMediaPickingFlow"))
            // The stored name must match a MediaPickingFlow constant, or valueOf throws.
            mediaPickingFlow = MediaPickingFlow.valueOf(requireArguments().getString("argMediaPickingFlow")!!)

        addOwnElements = args.getBoolean("argAddOwnElements")

        // A negative value means no context; any other value is a BrandKitContext ordinal, the
        // same form onElementClick sends.
        val brandKitContext = args.getInt("argBrandKitContext", -1)
        this.brandKitContext = if (brandKitContext < 0) null else BrandKitContext.values()[brandKitContext]

        searchType = arguments?.getString("argSearchType")

        // The filters are reset before the query is restored. An empty query is filled from the
        // last search saved under this search id.
        super<SearchOptions>.reset()
        if (searchQuery.isEmpty())
            searchQuery = getPrefs().stringValue("prefsKeyLastSearchFor_${getSearchId()}")
    }

    /**
     * Both parents define reset, so each one is called explicitly.
     */
    override fun reset() {
        super<ElementPicker>.reset()
        super<SearchOptions>.reset()
    }

    override fun onEventMainThread(event: Event) {
        super<ElementPicker>.onEventMainThread(event)
        super<SearchOptions>.onEventMainThread(event)

        when (event.command) {
            "cmdNewSearchString" -> {
                // The query is accepted when the event has a nonzero number, the picker is visible
                // or is a typed search inside a running toolbar activity, and the list is empty or
                // the query differs.
                if (event.number != 0 /* otherwise it's from ourselves */ &&
                    (isVisibleToUser || (searchType != null && toolbarActivity?.isRunning == true)) &&
                    (isEmpty || searchQuery != event.string)
                ) {
                    searchQuery = event.string

                    // Saved per search id so onCreate can restore it.
                    getPrefs().putString("prefsKeyLastSearchFor_${getSearchId()}", searchQuery)

                    if (searchType == null) {
                        retryOrUpdate()
                    } else if (isVisibleToUser) {
                        refresh2()
                    }
                }
            }
            "cmdElementsCacheUpdated" -> {
                // Only cache updates for the current key reload the list.
                if (event.string == defaultCacheKey) {
                    refreshFromCache()
                }
            }
            "cmdNotifyOwnedLicensesChanged" -> {
                refreshFromCache()
            }
        }
    }

    /**
     * View type 0 uses the free item layout.
     */
    override fun getLayoutRes(viewType: Int): Int =
        if (viewType == 0) R.layout.item_element_free else super.getLayoutRes(viewType)

    /**
     * Entries without a url are dropped, and with includesWrapper each entry's data object is
     * parsed instead. The id doubles as the url unless svg_url is given; such entries, and those
     * with clean set to 1, are clean icons. Width and height default to 200, and a missing id or
     * name is logged and the entry skipped.
     */
    override fun parseElements(jaData: JSONArray, config: JSONObject?, includesWrapper: Boolean): List<EditorElement> {
        return (0 until jaData.length()).map {
            if (includesWrapper) jaData.getJSONObject(it).getJSONObject("data") else jaData.getJSONObject(it)
        }.filter {
            it.string("url") != null
        }.mapNotNull {
            try {
                EditorElement(it.getString("id"), ElementType.sticker).apply {
                    description = it.getString("name")
                    size = Size(it.optInt("width", 200), it.optInt("height", 200))
                    thumbUrl = it.getString("url")
                    url = it.optString("svg_url", id)
                    cleanIcon = url == id || it.optInt("clean") == 1
                }
            } catch (e: Throwable) {
                logException(Exception(trimForLog("Broken icon: $it"), e))
                null
            }
        }
    }

    /**
     * The count comes from prefs, defaulting to 70000.
     */
    fun getSignInText(): String =
        formattedString(
            R.string.sign_in_to_gain_access_to_more_than_d_customizable_stickers_and_icons,
            defaultPrefs().getInt("prefsKeyStickersAndIcons", 70000)
        )

    /**
     * Example: with getCacheKey() K, the query "cat" gives "K_search_cat". With no query and the
     * category "animals" it gives "K_animals". A query always overrides the category.
     */
    override val defaultCacheKey: String get() =
        when {
            searchQuery.isNotEmpty() -> "${getCacheKey()}_search_$searchQuery"
            category.isNotEmpty() -> "${getCacheKey()}_$category"
            else -> getCacheKey()
        }

    override fun hasTypeSelector() = false

    override fun getDefaultSearchType() = "business/marketplace/search/Vector"

    override val isSearchEnabled get() = true

    override fun usesCategories() = this is StickerPicker

    fun usesPagination() = true

    /**
     * Row for view types below -4. Taps are handled by EditorActionListener.elementSearchClick,
     * and the row uses the theme's selectable background.
     */
    inner class NothingFoundViewHolder(v: View) : EmptyStateHolder(v) {
        init {
            v.background = themeDrawable(v.context, FacebookR.attr.selectableItemBackground)
            v.setOnClickListener(EditorActionListener.elementSearchClick)
        }

        override fun onItemSelected(position: Int) {
            // The hint is wrapped in a font tag with the theme's accent color and rendered as
            // HTML.
            textView.text = (stringOf(R.string.nothing_found) + " <font color='" +
                    colorHex(accentColor(this@OnlineElementPicker.context)) + "'>" +
                    stringOf(R.string.try_searching_all_elements) + "</font>").fromHtml()
        }
    }
}
