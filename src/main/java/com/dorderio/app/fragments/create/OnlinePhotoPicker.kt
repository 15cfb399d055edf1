/*
 * Shows online stock-image search results in a paged list and turns a tapped result into a
 * license, an asset, a new design or a slideshow video. A query arrives through
 * "cmdNewSearchString" events, is saved per search id and becomes part of defaultCacheKey.
 * fetchItems then calls the search endpoint and parses each JSON result into a Media with its size
 * versions sorted by width. It stores the pages in Cache.mediaByKey under that key and hands
 * license-annotated items to the list on the UI thread. select routes a tapped item by its paid,
 * subscription and provider flags, and async callbacks reach the fragment through a weak
 * reference.
 */
package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.MediaLicensePaymentActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.*
import com.dorderio.app.network.*
import com.dorderio.app.utilities.*
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.*
import com.dorderio.dynamic.VideoEditorActivity
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.callbacks2.AppConfig
import app.model.BrandKitItem
import com.dorderio.app.model.FolderHelper
import com.dorderio.app.utilities.closeSuggestions
import app.core.fromHtmlCompat
import app.core.logError
import app.core.logException
import app.core.openUrl
import app.core.toolbarActivity
import app.core.Prefs
import com.dorderio.app.model.getRecyclerPagination
import app.display.ResourceHelper
import java.io.IOException
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.utilities.isShutterstockEnabled
import java.lang.ref.WeakReference
import app.ui2.EditorActionListener
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject
import app.dialogs.Hosts as ServerUrls
import app.display.dimensionToInt
import com.dorderio.core.util.setPaddingBottom

/**
 * Searches stock images online and lets the user use them, license them or add them to their assets.
 */
open class OnlinePhotoPicker : MediaPickerFragment(), SearchOptions {

    /**
     * Set in onCreate from the "argSearchType" argument. While it is non-null, the type selector
     * is hidden, and a visible new search string calls search() instead of reloading the list.
     */
    override var searchType: String? = null

    /**
     * Holds the value for both waitingForProviders and performSearchByDefault. setCachedItems
     * clears it once providers are cached and the options have been shown.
     */
    var searchEnabled = false

    /**
     * The JVM setter is renamed because the explicit setSearchParams method below has the same JVM
     * signature. The value stays null until loadConfig runs, and fetchItems starts loadConfig in
     * the background whenever it is still null. Parsing reads allLegacyModels and subscription
     * from it.
     */
    @set:JvmName("assignSearchParams")
    var searchParams: SearchOptions.MarketplaceConfig? = null

    /**
     * The SearchOptions accessors map onto four fields with other names: orientations to formats,
     * costs to excludedCategories, providers to categories and collections to licenses. Each
     * setter replaces the whole set instead of changing its contents.
     */
    override fun getOrientations(): MutableSet<String> = formats

    override fun getCosts(): MutableSet<String> = excludedCategories

    override fun getProviders(): MutableSet<String> = categories

    override fun getCollections(): MutableSet<String> = licenses

    /**
     * Delegates to searchParams, so both property names read and write the same value.
     */
    override var marketplaceConfig: SearchOptions.MarketplaceConfig? by this::searchParams

    override fun getDefaultSearchType(): String = "business/marketplace/search/Image"

    override fun getHostActivity(): Activity? = activity

    override fun setCosts(costs: MutableSet<String>) {
        excludedCategories = costs
    }

    override fun setCollections(collections: MutableSet<String>) {
        licenses = collections
    }

    override fun setProviders(providers: MutableSet<String>) {
        categories = providers
    }

    override fun setOrientations(orientations: MutableSet<String>) {
        formats = orientations
    }

    /**
     * Kept apart from searchType. shouldTagItems compares it with the illustration search path.
     */
    override fun setSearchPath(searchType: String) {
        this.searchPath = searchType
    }

    override fun getSearchPath(): String = searchPath

    fun setSearchParams(config: SearchOptions.MarketplaceConfig?) {
        searchParams = config
    }

    fun setUseDefaults(useDefaults: Boolean) {
        searchEnabled = useDefaults
    }

    override val screen: Screen = Screen.ONLINE_PHOTO_PICKER


    /**
     * Delegates to searchEnabled, so the interface flag and performSearchByDefault always agree.
     */
    override var waitingForProviders: Boolean by this::searchEnabled

    /**
     * Forwards to setPendingRefresh from the base class.
     */
    override fun setSearchUnset(set: Boolean) = setPendingRefresh(set)

    /**
     * Stays empty until setSearchPath is called.
     */
    private var searchPath = ""

    /**
     * Provider filter. When it is empty, itemsCopy returns no items and fetchItems sends no
     * request.
     */
    var categories: MutableSet<String> = HashSet()
    /**
     * Any entry here makes emptyViewType pick the nothing-found layout once a query has been
     * entered.
     */
    var excludedCategories: MutableSet<String> = HashSet()
    var licenses: MutableSet<String> = HashSet()
    var formats: MutableSet<String> = HashSet()
    /**
     * Current search text. onCreate restores it from saved state or from per-search-id prefs, and
     * it is appended to defaultCacheKey, so each query has its own cache entry.
     */
    private var query = ""

    fun performSearchByDefault(): Boolean = searchEnabled

    fun getSearchQuery(): String? = searchType

    /**
     * Logo picking from the library never includes the "sstk" provider. Every other flow also
     * needs isShutterstockEnabled() to return true.
     */
    override fun includesShutterstock(): Boolean = pickingFlow != MediaPickingFlow.LIBRARY_LOGO && isShutterstockEnabled()

    /**
     * The selector appears only when no fixed search type came in the arguments and the flow is
     * not LIBRARY_LOGO.
     */
    override fun hasTypeSelector(): Boolean = pickingFlow != MediaPickingFlow.LIBRARY_LOGO && getSearchQuery() == null

    /**
     * Counts as loading until Cache.searchProviders has content.
     */
    override val isLoading: Boolean get() = super.isLoading || Cache.searchProviders.isEmpty()

    /**
     * After the base class stores the items, a pending default search is used up once, and only
     * after providers are cached. The flag is cleared before showOptions is called, so later cache
     * updates do not show the options again.
     */
    override fun setCachedItems(collection: Collection<Media>) {
        super.setCachedItems(collection)
        if (performSearchByDefault() && Cache.searchProviders.isNotEmpty()) {
            setUseDefaults(false)
            showOptions()
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        imagePicker.imageList.royaltyFree.set(recyclerView)
        // Extra bottom padding and insets are applied only when the host is a DrawerActivity.
        if (activity is DrawerActivity) {
            val view = recyclerView
            // Keep the last row clear of the bottom navigation
            view.setPaddingBottom(ResourceHelper.getDimensionPixelSize(R.dimen.bottom_navigation_height) + view.paddingBottom)
            ResourceHelper.applyInsets(recyclerView)
        }
    }

    /**
     * Each time the page becomes visible, the current query is posted again as a
     * "cmdNewSearchString" event. This fragment's own handler returns early when the list is not
     * empty and the text equals query.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (visible)
            Event("cmdNewSearchString", query).post(0L)
    }

    /**
     * With no provider selected, the list is empty. Otherwise the cached page for the current key
     * is annotated by withLicenses. If that key is missing or the cast fails, the base class list
     * is used instead.
     */
    override val itemsCopy: List<Media> get() {
        return if (categories.isEmpty())
            emptyList()
        else
            Cache.mediaByKey[defaultCacheKey]?.withLicenses(BrandKitImage::class.java) as? List<Media>
                ?: super.itemsCopy
    }

    /**
     * "&&" binds tighter than "||". The nothing-found type -5 is used when a query is filtered by
     * fewer providers than are supported or by exclusions, or when providers are cached but none
     * is selected; otherwise the type is -4. Example: query "beach" with 2 of 3 supported
     * providers selected gives -4 - 1 = -5, which createViewHolder turns into
     * NothingFoundViewHolder.
     */
    override val emptyViewType: Int get() {
        val hasCategories = query.isNotEmpty() && (categories.size < getSupportedProviders().size || excludedCategories.isNotEmpty()) ||
                Cache.searchProviders.isNotEmpty() && categories.isEmpty()
        return -4 - if (hasCategories) 1 else 0
    }

    override val hasHeader get() = true

    /**
     * Loading-state changes are ignored here, because fetchItems calls clearLoading directly.
     */
    override fun onLoadingStateChanged(isLoading: Boolean) {}

    /**
     * Nothing is requested until requestLicenseCheck reports its result. A request is made only
     * when it reports true and at least one provider is selected.
     */
    override fun fetchItems(refresh: Boolean) {
        requestLicenseCheck { subscribed ->
            if (subscribed && categories.isNotEmpty()) {
                val dataKey = defaultCacheKey
                val paginationData = getRecyclerPagination()

                // The config loads in the background and is not awaited. Results parsed before it
                // arrives skip the legacy-model filter and the subscription relabelling.
                if (searchParams == null)
                    doAsyncLogged {
                        loadConfig()
                    }

                // If no query provided, show images on popular search topics
                val defaultPopularQueries = Prefs.getObject(
                    Prefs.shared(),
                    "prefsKeyDefaultImageSearchQueries",
                    object : TypeToken<MutableList<String>>() {}
                )
                // When the stored list is empty, five fixed topics are filled in so that an empty
                // query still shows images. They are not saved back to prefs. A topic is picked at
                // random for each request, so two refreshes may show different topics.
                if (defaultPopularQueries.isEmpty()) {
                    defaultPopularQueries.add("nature")
                    defaultPopularQueries.add("flowers")
                    defaultPopularQueries.add("summer")
                    defaultPopularQueries.add("beach")
                    defaultPopularQueries.add("mountains")
                }
                // Page size is 50 on tablets and 30 otherwise. A refresh asks for page 1, and a
                // load-more asks for the page after lastPage. Example: lastPage 3 with refresh
                // false requests page 4.
                val endpoint = buildSearchUrl(
                    if (query.isNotEmpty()) query else defaultPopularQueries.random(),
                    if (isTablet) 50 else 30,
                    if (!refresh) paginationData.lastPage + 1 else 1
                )

                // A non-array result counts as an empty page for statuses below 300, 404 and 412,
                // so paging ends without an error. Any other status leaves jaImages null.
                FirestarterK<Any>(activity, endpoint, baseUrl = ServerUrls.apiBaseUrl) callback@{ response ->
                    val jaImages = response.result as? JSONArray
                        ?: if (response.status < 300 || response.status == 404 || response.status == 412) JSONArray() else null

                    // Status 412 is still treated as an empty page, but it is logged together with
                    // the endpoint and the result.
                    if (response.status == 412)
                        logError(Exception("Unexpected result for $endpoint: ${response.result}"))

                    if (jaImages != null) {
                        // A refresh resets the counter so that lastPage is 1 after the increment.
                        // An empty page turns further paging off.
                        if (refresh)
                            paginationData.lastPage = 0

                        paginationData.lastPage++
                        paginationData.isMorePages = jaImages.length() > 0

                        val images = ArrayList<Media>()
                        for (i in 0 until jaImages.length()) {
                            // Each result is parsed on its own. A missing required field throws
                            // and is logged, and only that result is dropped.
                            try {
                                val joImage = jaImages.getJSONObject(i)
                                val joData = joImage.getJSONObject("data")
                                // When present, the one-off id later replaces the item id. If it
                                // contains "_essential_" and the result has no model, the model
                                // defaults to "business".
                                val oneOff = joImage.optJSONObject("marketplace")?.optStringOrNull("one_off")
                                // Removing "data" keeps the version objects out of the JSON that
                                // setPurchaseData receives later.
                                joImage.remove("data")

                                val media = Media(Media.typeOnlineUrl)
                                media.provider = joImage.getString("provider")
                                media.model = joImage.optStringOrNull("model")
                                    ?: if (oneOff != null && oneOff.contains("_essential_")) "business" else null
                                media.collection = joImage.optStringOrNull("collection")
                                // Results whose model the search config lists as legacy are
                                // skipped.
                                if (media.model != null && searchParams?.allLegacyModels?.contains(media.model) == true)
                                    continue

                                // Items from a collection that the config lists under subscription
                                // are relabelled "subscription", unless they are already free,
                                // one-off or subscription.
                                if (media.collection != null && media.model != "free" && media.model != "oneoff" &&
                                        media.model != "subscription" && searchParams?.subscription?.contains(media.collection) == true)
                                    media.model = "subscription"
                                media.description = joImage.optStringOrNull("description")
                                media.versions = ArrayList()
                                media.contentType = joImage.getString("type")
                                media.priceCode = joImage.getJSONObject("marketplace").optStringOrNull("price_code")

                                // Each object-valued key under "data" becomes one size version;
                                // non-object values are skipped.
                                for (key in joData.keys()) {
                                    val joVersion = joData.optJSONObject(key) ?: continue
                                    media.versions!!.add(
                                        MarketplaceItem.Version(
                                            key,
                                            joVersion.getString("url"),
                                            joVersion.getDouble("width").toFloat(),
                                            joVersion.getDouble("height").toFloat()
                                        )
                                    )
                                }

                                // Sorting by width makes last() the widest version, which becomes
                                // the full url.
                                media.versions!!.sortBy { it.width }

                                // A thumb version is required. If it has no positive width and
                                // height, the first version with a positive size supplies the
                                // size, and the thumb url is kept either way. If no version has a
                                // positive size, first() throws and the item is dropped.
                                val bestThumbVersion = media.getBestThumbVersion(isTablet)!!
                                media.size = if (bestThumbVersion.width > 0f && bestThumbVersion.height > 0f)
                                    bestThumbVersion.size
                                else
                                    media.versions!!.first { it.width > 0f && it.height > 0f }.size
                                media.thumbUrl = bestThumbVersion.url
                                media.url = media.versions!!.last().url
                                // The one-off id, when present, is used instead of the result id.
                                media.mediaId = oneOff ?: joImage.getString("id")
                                media.setPurchaseData(joImage)

                                // On load-more, items already in the list are skipped, and
                                // duplicates within the page are skipped too. Both checks use
                                // Media equality.
                                if (!refresh && items.contains(media))
                                    continue
                                if (!images.contains(media))
                                    images.add(media)
                            } catch (e: Throwable) {
                                logException(6, e)
                            }
                        }

                        // A refresh replaces the cache entry and records its time. A load-more
                        // appends to the existing list, and if that list is missing, the gap is
                        // logged.
                        if (refresh) {
                            putCacheTime(dataKey)
                            Cache.mediaByKey[dataKey] = images.toMutableList()
                        } else {
                            Cache.mediaByKey[dataKey]?.addAll(images)
                                ?: logError(Exception("Broken pagination for key $dataKey, now is ${defaultCacheKey}"))
                        }

                        // dataKey was captured before the request. If the query changed in the
                        // meantime, defaultCacheKey differs, and the results only reach the cache
                        // without touching the list or the loading state.
                        if (dataKey == defaultCacheKey) {
                            // License annotation runs off the main thread. The UI block receives
                            // the fragment as picker, replaces or appends the list, then clears
                            // loading. Returning here skips the clearLoading further down.
                            doAsyncLogged {
                                val withLicenses = images.withLicenses(BrandKitImage::class.java)
                                uiThread { picker ->
                                    if (refresh)
                                        picker.setCachedItems(withLicenses as List<Media>)
                                    else
                                        picker.addItemsDefault(withLicenses as List<Media>)

                                    picker.clearLoading()
                                }
                            }
                            return@callback
                        }
                    } else if (visibleToUser && dataKey == defaultCacheKey) {
                        showRequestError()
                    }

                    if (dataKey == defaultCacheKey)
                        clearLoading()
                }
            } else {
                // Subscribed with no provider selected: a refresh only redraws, so itemsCopy shows
                // an empty list. Not subscribed: an error is shown if the page is visible. Loading
                // is cleared in both cases.
                if (subscribed && refresh)
                    notifyDataChanged()
                else if (!subscribed && visibleToUser)
                    showRequestError()
                clearLoading()
            }
        }
    }

    /**
     * Both supertypes define reset, so each is called explicitly: the fragment's state first, then
     * the search options.
     */
    override fun reset() {
        super<MediaPickerFragment>.reset()
        super<SearchOptions>.reset()
    }

    override fun selectItem(media: Media, v: View, position: Int) = select(media, v, position)

    /**
     * Checks a tapped item in this order. Owned assets go to the base selection. Upsell items open
     * the upgrade page, and paid items with no price code show an upgrade prompt. Paid "sstk"
     * items need a current license acceptance. Other paid items outside the subscription open
     * payment when not in the editor, and purchasable items outside the editor are licensed into
     * assets. Anything left uses the base selection.
     */
    fun select(item: Media, v: View, position: Int) {
        // Captured at tap time, so the addToAssets callback can compare the subscription state
        // then with the state when it runs.
        val notIncludedInSubscription = !item.includedInSubscription
        val inEditor = isInEditor
        // Async callbacks reach the fragment through this reference and do nothing once it has
        // been collected.
        val fragmentRef = WeakReference(this)

        // Builds a video project from the item url, falling back to the thumb url. If both are
        // missing, nothing happens.
        fun createVideo(media: Media) {
            val url = media.url ?: media.thumbUrl

            if (url != null)
                fragmentRef.get()?.setProgressVisibility(View.VISIBLE)

            var heavyProcessing = true

            if (url != null) {
                fragmentRef.get()?.activity?.let { activity ->
                    VideoProject.create(
                        activity,
                        url,
                        true,
                        onHeavyProcessing = { call ->
                            heavyProcessing = true

                            showProgressDialog(
                                R.string.this_may_take_a_while,
                                if (call != null) R.string.downloading_file else R.string.processing
                            )

                            progressDialog?.setOnDismissListener {
                                // Dismissing the dialog during heavy processing cancels the
                                // download call, if there is one.
                                if (heavyProcessing)
                                    call?.cancel()
                            }
                        }
                    ) { project, e ->
                        fragmentRef.get()?.let { picker ->
                            if (heavyProcessing) {
                                // The dismiss listener is removed first, so dismissing here does
                                // not cancel the call.
                                picker.progressDialog?.setOnDismissListener(null)
                                picker.dismissProgress()
                            }

                            picker.setProgressVisibility(View.GONE)

                            // An IOException means the source file could not be read. Other errors
                            // show a generic toast, and a result with neither a project nor an
                            // error counts as cancelled.
                            if (project != null) {
                                picker.startActivity(
                                    picker.activity?.intentFor<VideoEditorActivity>("argProjectId" to project.id)
                                )
                            } else if (e is IOException) {
                                picker.showToast(R.string.the_selected_file_seems_to_be_missing)
                            } else if (e != null) {
                                toastCantProcessRequest(picker.activity)
                            } else {
                                picker.showToast(R.string.request_cancelled)
                            }
                        }
                    }
                }
            }
        }

        // Licenses the item, adds the returned assets to the brand kit, then runs andDo on one
        // asset. The default posts "cmdBrandKitElementSelected" with the brand kit context and the
        // picking flow.
        fun addToAssets(
            andDo: (asset: BrandKitItem) -> Unit = { asset ->
                Event(
                    "cmdBrandKitElementSelected",
                    data = asset,
                    extra = brandKitContext,
                    flow = pickingFlow
                ).post(500L)
            }
        ) {
            showProgressDialog(R.string.processing)

            // Logo and icon library flows expect an icon. Other flows expect an image, except
            // under a Screen.IMAGES parent, where no type is requested.
            val expectingType = if (pickingFlow != MediaPickingFlow.LIBRARY_LOGO && pickingFlow != MediaPickingFlow.LIBRARY_ICON) {
                if (parentScreen?.screen != Screen.IMAGES) BrandKitAssetType.IMAGE else null
            } else {
                BrandKitAssetType.ICON
            }

            activity?.obtainLicense(
                item.joPurchase,
                contentType = item.contentType,
                brandKitContext = brandKitContext,
                assetType = expectingType
            ) { assets ->
                if (assets != null && fragmentRef.get()?.toolbarActivity?.dismissProgress2() == true) {
                    this@obtainLicense.addAssetsToBrandKit(assets) {
                        // A host that is not a DrawerActivity is finished, so the picker closes
                        // after the assets are added.
                        if (this@obtainLicense !is DrawerActivity)
                            this@obtainLicense.finish()

                        // Prefers an asset whose parsed type matches the expected type, and
                        // otherwise takes the first asset.
                        val asset = assets.firstOrNull { BrandKitAssetType.parseType(it.type) == expectingType } ?: assets.firstOrNull()

                        if (asset != null)
                            andDo(asset)
                    }
                } else if (fragmentRef.get()?.toolbarActivity?.dismissProgress2() == true && !notIncludedInSubscription && !item.includedInSubscription) {
                    select(item, v, position)
                }
            }
        }

        if (item.asset != null) {
            super.selectItem(item, v, position)
        } else if (notIncludedInSubscription && item.paid && item.businessUpsell && item.requiredCredits == 0) {
            logSelection(item)

            activity?.openUrl(
                AppConfig.upgradeUrl


            )
        } else if (notIncludedInSubscription && item.paid && item.priceCode == null && item.requiredCredits == 0) {
            logSelection(item)
            activity.showUpgradePrompt("Use paid ${item.contentType?.toDisplayType() ?: "image"}")
        } else if (item.paid && item.provider == "sstk" &&
                Prefs.getLong(prefs, "prefsKeyTimeAcceptedShutterstockLicense") <= Prefs.getLong(prefs, "prefsKeyShutterstockLicenseLastUpdated")) {
            // Taken when the dialog opens, so a license update stored after this moment still
            // counts as newer than the acceptance.
            val timeShownLicense = System.currentTimeMillis()

            // The Shutterstock license has to be accepted again whenever it was updated since the last acceptance
            alertCompat {
                val tv = this@OnlinePhotoPicker.inflateFragmentLayout(R.layout.dialog_text) as TextView
                tv.text = ResourceHelper.getStringWithArgs(
                    R.string.you_can_use_all_shutterstock_imagery_in_s1_etc_accept_s2,
                    AppConfig.shutterstockName,
                    Prefs.shared().getString("prefsKeyShutterstockLicenseUrl", AppConfig.shutterstockLicenseUrl)!!
                ).fromHtmlCompat()!!

                // Links in the license text open in WebContainerActivity.
                SelectableLinkMovementMethod.applyTo(tv, false) { url ->
                    tv.context?.let { it.startActivity(it.intentFor<WebContainerActivity>("text" to url)) }
                }
                customView = tv

                positiveButton(R.string.accept_license) {
                    Prefs.putLong(prefs, "prefsKeyTimeAcceptedShutterstockLicense", timeShownLicense)
                    // Once the acceptance time is stored, selection runs again and now passes this
                    // branch.
                    select(item, v, position)
                }
                negativeButton(android.R.string.cancel) {}
            }.showAlertWithButtonDescriptions()
        } else if (notIncludedInSubscription && !inEditor && item.paid) {
            logSelection(item)
            val transitionName = defaultCacheKey + "_" + position

            val intent = activity?.intentFor<MediaLicensePaymentActivity>(
                "item" to item.toJsonString(),
                "argBrandKitContext" to (brandKitContext?.ordinal ?: -1),
                "argMediaPickingFlow" to pickingFlow.name,
                "argTransitionName" to transitionName
            )
            val currentActivity = activity ?: return
            startActivityForResult(
                intent,
                4122,
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                    currentActivity,
                    v.findViewById<View?>(R.id.ivImage) ?: v,
                    transitionName
                ).toBundle()
            )
        } else if (!inEditor && item.purchaseJson != null &&
                (item.paid || pickingFlow.name.startsWith("LIBRARY") && pickingFlow != MediaPickingFlow.LIBRARY_LOGO)) {
            // Under Screen.IMAGES outside the company flow, the user picks an action, and "add
            // image to my assets" is always the last entry.
            if (!isCompanyFlow && parentScreen?.screen == Screen.IMAGES) {
                createAlertCompatSelectorForFragment(
                    null,
                    when {
                        isVideoFlavor -> listOf(ResourceHelper.getString(R.string.create_slideshow))
                        canCreateSlideshows -> listOf(
                            ResourceHelper.getString(R.string.create_design_from_this_image),
                            "${ResourceHelper.getString(R.string.create_slideshow)} ${ResourceHelper.getString(R.string.beta)}"
                        )
                        else -> listOf(ResourceHelper.getString(R.string.create_design_from_this_image))
                    } + ResourceHelper.getString(R.string.add_image_to_my_assets)
                ) { which ->
                    logSelection(item)

                    // Index 0 creates a design, except in the video flavor, where index 0 is the
                    // slideshow.
                    if (which == 0 && !isVideoFlavor) {
                        setProgressVisibility(View.VISIBLE)

                        // The new design gets a custom pixel format matching the item's size.
                        val joParams = JSONObject().put(
                            "custom_format", JSONObject()
                                .put("width", item.size.width.dimensionToInt)
                                .put("height", item.size.height.dimensionToInt)
                                .put("unit", "px")
                        )

                        // The current folder is sent only when it is non-zero.
                        val folderId = app.model.NavigationItem.currentId()
                        if (folderId != 0L)
                            joParams.put("folder", folderId)

                        FirestarterK<Any>(
                            activity,
                            "brand/companies/%s/designs".format(activeCompanyKey),
                            joParams.toJsonRequestBody(),
                            ServerUrls.apiBaseUrl

                        ) { response ->
                            setProgressVisibility(View.GONE)

                            // A 201 with a body means the design was created. It is cached under
                            // its design url and inserted into the caches before the editor opens.
                            if (response.status == 201 && response.result != null) {
                                var projectId: String? = (response.result as JSONObject).getString("encoded_id")
                                val project = makeProjectFromJson(response.result as JSONObject)
                                project?.isFromTemplate = true

                                if (project != null) {
                                    (
                                        ServerUrls.apiBaseUrl + "brand/companies/%1\$s/designs/%2\$s".format(companyIdForApi, projectId)).cacheResult(
                                        response.result as JSONObject
                                    )
                                    activity.insertIntoCachesWithDefaults(project, folderId, reloadTemplates = true)
                                }

                                if (projectId == null)
                                    projectId = project?.encodedId

                                startActivity(
                                    activity?.intentFor<DesignEditorActivity>(
                                        "argProjectId" to projectId,
                                        "argProject" to project?.toJsonString(),
                                        "argFolderId" to folderId,
                                        "argPreviewUrl" to item.url,
                                        "argLicenseable" to item.toJsonString()
                                    )
                                )
                            } else if (!handleSessionExpired(activity)) {
                                // Errors are reported only when session expiry was not handled. A
                                // retryable failure passes 5 instead of 6 to logException and
                                // suggests checking the connection.
                                val retryable = response.retryable
                                val reason = "create_project_${response.status}"
                                logException(
                                    if (!retryable) 6 else 5,
                                    Exception("Could not create project with template $joParams: ${response.status} - ${response.result.toString().formatAsPreHtml()}")
                                )
                                if (retryable) {
                                    setProgressVisibility(View.GONE)
                                    activity?.showSuggestContactDialog(
                                        reason,
                                        ResourceHelper.getString(R.string.please_check_your_connection)
                                    )
                                } else {
                                    setProgressVisibility(View.GONE)
                                    activity?.showContactErrorDialog(
                                        reason,
                                        messageRes = R.string.failed_to_create_project_from_template_please_contact_s
                                    )
                                }
                            }
                        }
                    } else if (canCreateSlideshows && which == (if (!isVideoFlavor) 1 else 0)) {
                        if (item.paid) {
                            addToAssets { asset ->
                                createVideo(asset.toMedia())
                            }
                        } else {
                            createVideo(item)
                        }
                    } else {
                        // Any other index is the last entry, which adds the item to assets.
                        addToAssets()
                    }
                }.showAlertWithButtonDescriptions()
                return
            }

            // Reached outside Screen.IMAGES, or in the company flow, where no action selector is
            // shown.
            logSelection(item)
            addToAssets()
        } else {
            super.selectItem(item, v, position)
        }
    }

    /**
     * Both supertypes handle the event first, then the commands specific to this picker.
     */
    override fun onEventMainThread(event: Event) {
        super<MediaPickerFragment>.onEventMainThread(event)

        super<SearchOptions>.onEventMainThread(event)

        when (event.command) {
            "cmdImagesCacheUpdated" -> {
                // Only a cache update for the current key redraws the list.
                if (event.string == defaultCacheKey)
                    notifyDataChanged()
            }
            "cmdNewSearchString" -> {
                if (event.number != 0) {
                    // While the page is hidden, the query is taken only if a fixed search type is
                    // set and the host activity is running.
                    if (!visibleToUser) {
                        if (searchType == null)
                            return
                        if (toolbarActivity?.isRunning != true)
                            return
                    }

                    // The same query on a list that is not empty is ignored.
                    if (!isEmpty && query == event.string)
                        return

                    query = event.string!!

                    // The text is stored per search id, so onCreate can restore it. The new query
                    // also changes defaultCacheKey.
                    Prefs.putString(prefs, "prefsKeyLastSearchFor_" + getSearchId(), query)

                    // Without a fixed search type, the list reloads under the new key. With one,
                    // search runs only while the page is visible.
                    if (searchType == null)
                        retryOrUpdate()
                    else if (visibleToUser)
                        search(extra = query)
                }
            }
            "cmdNotifyOwnedLicensesChanged" -> notifyDataChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        searchType = arguments?.getString("argSearchType")

        // SearchOptions state is reset only after searchType has been read from the arguments.
        super<SearchOptions>.reset()

        // Saved instance state takes priority over the stored last search.
        query = savedInstanceState?.getString("text")
            ?: Prefs.getString(prefs, "prefsKeyLastSearchFor_" + getSearchId())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("text", query)
    }

    override fun onActivityResult(i: Int, r: Int, intent: Intent?) {
        super.onActivityResult(i, r, intent)

        // This is the result of the payment screen started from select.
        if (i == 4122) {
            closeSuggestions()

            // A successful payment closes a host that is not a DrawerActivity.
            if (r == Activity.RESULT_OK && activity !is DrawerActivity)
                activity?.finish()
        }
    }

    override fun shouldTagItems(): Boolean {
        // Items are tagged only on the illustration search path.
        return searchPath == "business/marketplace/search/Illustration"
    }

    override val isEmptyStateEnabled: Boolean get() = true

    override val emptyMessageRes: Int get() {
        // 0 means no empty-state message while nobody is signed in.
        return if (isNotLoggedIn)
            R.string.no_results
        else
            0
    }

    /**
     * Example: a base key K with query "beach" gives "K_beach", while an empty query uses K alone.
     * Cache lookups, pagination checks and cache-update events all compare against this value.
     */
    override val defaultCacheKey: String get() = getCacheKey() + if (query.isNotEmpty()) "_$query" else ""

    override fun getTag2(): String {
        return ResourceHelper.getString(R.string.sign_in_to_gain_access_to_millions_of_quality_images)
    }

    override fun createViewHolder(view: View, viewType: Int): RecyclerViewHolder<Media> {
        // Types below -4, as returned by emptyViewType, get NothingFoundViewHolder; all others are
        // passed to the base empty holder.
        return if (viewType < -4)
            NothingFoundViewHolder(view)
        else
            super.createEmptyHolder(view, viewType)
    }

    override fun getLayoutRes(itemViewType: Int): Int {
        // View type 0 uses the free-image item layout.
        return if (itemViewType == 0)
            R.layout.item_image_free
        else
            super.getLayoutRes(itemViewType)
    }

    override fun createEmptyHolder(view: View, viewType: Int): AbstractItemHolder {
        return if (viewType < -4)
            NothingFoundViewHolder(view)
        else
            super.createEmptyHolder(view, viewType)
    }

    inner class NothingFoundViewHolder(v: View) : EmptyStateHolder(v) {
        init {
            // The whole cell is clickable and runs EditorActionListener.photoSearchClick.
            v.background = ResourceHelper.getAttrDrawable(v.context, R.attr.selectableItemBackground)
            v.setOnClickListener(EditorActionListener.photoSearchClick)
        }

        override fun onItemSelected(position: Int) {
            // Built as HTML so the second phrase is shown in the fragment's accent color.
            textView.text = ("${ResourceHelper.getString(R.string.nothing_found)} <font color='" +
                    "${ResourceHelper.toHexString(ResourceHelper.getFragmentAccentColor(this@OnlinePhotoPicker))}'>" +
                    "${ResourceHelper.getString(R.string.try_searching_all_images)}</font>").fromHtmlCompat()
        }
    }
}
