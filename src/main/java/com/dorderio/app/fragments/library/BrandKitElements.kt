/*
 * Shows one kind of brand kit asset (colors, images, logos, videos, text and so on) as a grid
 * fragment, which subclasses complete by parsing, caching, copying and creating items of type T.
 * Items are fetched from the brand kit API for the top level or for the folder on top of
 * folderStack, optionally paged and filtered by the search query. They are shown after zero, one
 * or two add buttons, while the subclass cache holds the same items without those buttons. Create,
 * update, move and delete requests go out through FirestarterK; on success they change both the
 * shown list and the cache, then post cmdBrandKitItemsUpdated so hidden lists of the same type
 * reload. Bus events drive folder navigation, search shared between pager pages, drag-and-drop
 * moves and the upload progress bar, and the brandKitContext read from the arguments decides the
 * API base, editing and which upload events apply.
 */
package com.dorderio.app.fragments.library

import app.callbacks2.AppConfig
import app.core.AppLogger
import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.BrandKitItem
import app.model.FolderAsset
import app.model.MediaAsset
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickerActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.FolderDragListener
import com.dorderio.app.fragments.FolderDropAndScrollOnDragListener
import com.dorderio.app.fragments.FoldersViewHolder
import com.dorderio.app.fragments.ScrollOnDragListener
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.getRecyclerPagination
import com.dorderio.app.network.DownloadAndOpenFileService
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.hasBrandKit
import com.dorderio.app.utilities.hasCompanyPermission
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isVerified
import com.dorderio.app.utilities.openUpgradeScreen
import com.dorderio.app.utilities.promptVerification
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.app.utilities.toBody
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.defer
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.enable
import com.dorderio.core.util.hasPermissionOrRequest
import com.dorderio.core.util.launchService
import com.dorderio.core.util.onTextChange
import com.dorderio.core.util.permissionDenied
import com.dorderio.core.util.showEditTextDialog
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastResource
import com.dorderio.core.util.showEditTextDialogForFragment
import com.dorderio.core.util.toastMessage
import com.dorderio.invitations.R
import com.dorderio.core.util.setImage
import com.dorderio.core.util.withArgs
import app.core.Searchable
import app.core.isAttached
import app.core.isOnline
import app.core.logThrowable
import app.core.reportException
import app.core.requireArgs
import app.core.setScreenTitle
import app.display.tint
import app.core.toolbarActivity
import org.jetbrains.anko.intentFor
import kotlinx.android.synthetic.main.fragment_brand_kit_elements.*
import app.menu.PopupMenuWithIcons
import org.json.JSONArray
import org.json.JSONObject
import app.editor.NestedScrollRecyclerFragment
import app.display.accentColor
import app.display.colorOf
import app.display.dimenPx
import app.display.dpToPx
import app.display.formatStr
import app.display.readString
import app.display.setOnApplyWindowInsets
import app.display.stringOf
import app.display.writeString
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.setPaddingTop
import java.net.URLEncoder
import java.util.Stack

/**
 * Base for one asset type's list. Subclasses supply assetType, parsing, the cache (cachedItems and
 * setItems), copying, the special add items, the add flow and cell holders; createViewHolder here
 * builds none for view types 0 and 3.
 */
abstract class BrandKitElements<T : BrandKitItem> : NestedScrollRecyclerFragment<T>(), Searchable {

    companion object {
        /**
         * Shared by every list: it is copied onto each selected media in cmdMediaSelected, so it
         * applies to whichever list handles the next selection.
         */
        var willReplaceSvgId: String? = null
    }

    /**
     * Folder shown when folderStack is empty; 0 means the top level, and a non-empty search resets
     * it to 0.
     */
    var rootFolderId = 0L
    /**
     * Set once in onCreate from the context and the company permission; it gates naming, removing,
     * add buttons and dragging.
     */
    var editable = false
    open val mediaPickingFlows: List<MediaPickingFlow> = emptyList()

    val uploadFlows = mediaPickingFlows

    /**
     * Item waiting for the storage permission asked with request code 5002; it is downloaded or
     * dropped in onRequestPermissionsResult.
     */
    var pendingDownloadItem: BrandKitItem? = null
    /**
     * Set only in onCreateView, for editable manager lists of types other than color, font and
     * folder; elsewhere it stays null, so setDragListener(true) then clears a view's listener.
     */
    var dragListener: ScrollOnDragListener? = null

    /** Lets this view take part in drag and drop through [dragListener] (the list's own drag listener), or stops it. */
    fun View.setDragListener(enabled: Boolean) = setOnDragListener(if (enabled) dragListener else null)

    /**
     * Read from the argAddFlow argument and consumed by the first setAll, which clears both flag
     * and argument so the add flow starts once.
     */
    var showAddFlow = false

    /**
     * Current search text; empty means no search. onQueryTextSubmit saves it per screen name in
     * usage prefs.
     */
    var searchQuery: String = ""

    override var query: String
        get() = searchQuery
        set(value) {
            searchQuery = value
        }

    /**
     * Search debounce in milliseconds, the same 200 as refreshDelay.
     */
    override val queryTime: Long
        get() = refreshDelay()

    override val isCaseSensitive: Boolean
        get() = false

    override fun onSuggestionSelected(suggestion: String) {
        onQueryTextSubmit(suggestion)
    }

    open fun selectElement(item: T) {
        pickElement(item, null)
    }

    abstract val assetType: BrandKitAssetType
    abstract fun parseItem(json: JSONObject): T?
    abstract fun cachedItems(): MutableList<T>?
    abstract fun setItems(items: List<T>)
    abstract fun copyItem(item: T): T
    /**
     * flow is the special item's type (ADD by default, or ADD_EXTRA), as passed from the add
     * buttons in onItemClick.
     */
    abstract fun launchAddFlow(flow: String = "ADD", type: BrandKitAssetType? = this.assetType)
    open fun onMediaUploaded(media: Media, flow: MediaPickingFlow) { }
    /** A name given to [item] on its row or in the name dialog is stored with it; lists of sections store theirs. */
    open fun onItemNameChanged(item: T, holder: ElementViewHolder?, name: String?) {
        if (item.type != "SECTION" && name != null && name != item.name)
            item.update(holder, NamedElementNameSetter(name))
    }
    /**
     * Builds the placeholder item whose type, ADD or ADD_EXTRA, setAll places before the loaded
     * items.
     */
    abstract fun createSpecialItem(flow: String): T
    open fun removeBackground(item: T) {}
    open fun removeSection(item: T) {}
    open fun canRemoveBackground(item: T) = false

    open fun pickingFlows(): List<MediaPickingFlow> = mediaPickingFlows

    open fun placeholderFlows(): List<MediaPickingFlow> = uploadFlows

    fun noTransitionsOnCreateView() = false

    fun animateChanges() = false

    fun refreshDelay() = 200L

    fun leadingItemCount() = 1

    open fun isLoadingItems() = false

    /**
     * Folders opened from this list, innermost on top: pushed by cmdBrandKitElementSelected,
     * popped by handleBack, cleared by a non-empty search.
     */
    val folderStack = Stack<FolderAsset>()

    /**
     * Folder whose contents are shown: the top folder's folderId2, or rootFolderId. A value above
     * 0 makes fetches use the folder resources endpoint and skip paging and the subclass cache.
     */
    val folderId
        get() =
            if (folderStack.empty()) rootFolderId
            else folderStack.peek().folderId2

    /**
     * Replaced in onCreate from argBrandKitContext; it decides the API base, the company or user
     * endpoint, editing and which upload events apply.
     */
    var brandKitContext = BrandKitContext.defaultContext()
    /**
     * Second context whose upload events are also accepted for placeholder flows; company or user
     * placeholders, matching brandKitContext.
     */
    var placeholderContext = BrandKitContext.defaultPlaceholderContext()

    val itemsUrl: String
        get() = assetType.buildEndpoint(brandKitContext.isCompany)

    /**
     * True only outside manager and view-only contexts and with no search text; when false, add
     * buttons and placeholder upload events are dropped.
     */
    open fun canUpload(): Boolean =
        !brandKitContext.isManager && !brandKitContext.isViewOnly() && isSearchVisible && searchQuery.isEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved instance state wins over the arguments; if neither holds a query, the last one
        // saved for this screen name is used.
        restoreQuery(savedInstanceState, arguments)

        if (searchQuery.isEmpty())
            searchQuery = usagePrefs().readString("prefsKeyLastSearchFor_" + screen!!.name)

        if (arguments?.containsKey("argBrandKitContext") == true) {
            // The argument holds the context's ordinal, as FolderViewHolder writes it and as
            // cmdBrandKitElementSelected compares it.
            brandKitContext = BrandKitContext.values()[requireArgs().getInt("argBrandKitContext")]
            placeholderContext =
                if (brandKitContext.isCompany) BrandKitContext.COMPANY_PLACEHOLDERS
                else BrandKitContext.USER_PLACEHOLDERS
        }

        // Personal kits are editable unless view-only; company kits also need the assets_manage
        // permission.
        editable = (!brandKitContext.isCompany || hasCompanyPermission("assets_manage")) && !brandKitContext.isViewOnly()
        showAddFlow = arguments?.getBoolean("argAddFlow") == true
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Tags the recycler with a test key for this asset type; palettes, fonts, folders and
        // content get none.
        val testKey: TestKey? = when (assetType) {
            BrandKitAssetType.COLOR -> brandKit.colorList
            BrandKitAssetType.PALETTE, BrandKitAssetType.FONT, BrandKitAssetType.FOLDER, BrandKitAssetType.CONTENT -> null
            BrandKitAssetType.IMAGE -> brandKit.imageList
            BrandKitAssetType.LOGO -> brandKit.logoList
            BrandKitAssetType.ICON -> brandKit.elementList
            BrandKitAssetType.VIDEO -> brandKit.videoList
            BrandKitAssetType.TEXT -> brandKit.textList
        }
        testKey?.set(recyclerView)

        val padding = dpToPx(4f).toInt()
        recyclerView.setPadding(padding, padding, padding, padding)

        // A top-level list in a drawer activity leaves room for the bottom navigation; lists
        // nested inside another BrandKitElements do not.
        if (activity is DrawerActivity && parentFragment !is BrandKitElements<*>)
            recyclerView.setPaddingBottom(dimenPx(R.dimen.bottom_navigation_height) + recyclerView.paddingBottom)

        // Dragging is set up only where items can be moved into folders: editable manager lists
        // other than color, font and folder.
        if (assetType != BrandKitAssetType.COLOR && assetType != BrandKitAssetType.FONT && assetType != BrandKitAssetType.FOLDER && editable && brandKitContext.isManager) {
            dragListener = FolderDropAndScrollOnDragListener(this).also { recyclerView.setOnDragListener(it) }
        }

        // Captured once so each insets pass adds to the original padding instead of growing on
        // every dispatch.
        val initialPaddingTop = recyclerView.paddingTop
        val initialPaddingBottom = recyclerView.paddingBottom
        recyclerView.setOnApplyWindowInsets { insets ->
            if (brandKitContext == BrandKitContext.SETUP)
                // Only the setup context takes the top system inset.
                setPaddingTop(insets.systemWindowInsetTop + initialPaddingTop)
            if (parentFragment !is BrandKitElements<*>)
                setPaddingBottom(insets.systemWindowInsetBottom + initialPaddingBottom)
            // Tells the drag listener how much of the bottom the system bars cover.
            dragListener?.bottomInset = insets.systemWindowInsetBottom
        }
    }

    /**
     * When no child fragment is on the back stack, back leaves the current folder first: it pops
     * the folder, empties the list, fetches the parent and returns true to consume back.
     */
    override fun handleBack() =
        if (childFragmentManager.backStackEntryCount == 0 && !folderStack.empty()) {
            folderStack.pop()
            clearItems()
            refreshItems()
            true
        } else {
            super.handleBack()
        }

    /** A list emptied to show a folder opened or left is fetched anew (which shows that folder in the folders row); else the items are shown again. */
    override fun refreshItems() = if (items.isEmpty() && (folderId > 0L || isPaginated())) fetchItems(true) else super.refreshItems()

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        // The visible page shares its query with sibling pager pages through cmdNewSearchString;
        // the brand assets screen is left out.
        if (visible && isSearchVisible && pager != null && parentScreen?.screen != Screen.BRAND_ASSETS)
            Event("cmdNewSearchString", searchQuery).post(0L)
    }

    /**
     * Each branch first checks that the event is meant for this list's asset type, context or
     * flows before acting.
     */
    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdBrandKitItemsUpdated" -> {
                // Posted after every local insert, replace and remove. The shown list that made
                // the change skips it unless flag is set, while hidden lists of the same asset
                // type reload and update the folders row.
                if (event.flag == true || view?.isShown != true) {
                    if (event.data == assetType) {
                        refreshItems()
                        showFolders()
                    }
                }
            }
            "cmdNewSearchString" -> {
                // Only a paused page inside a pager takes the shared query, and only when it is
                // empty or searching for other text.
                if (event.number != 0 && isPaused && (isEmpty || searchQuery != event.text) && pager != null
                    && parentScreen?.screen != Screen.BRAND_ASSETS)
                    onQueryTextSubmit(event.text ?: "")
            }
            "cmdNotifyProUnlocked" -> {
                // A pro unlock empties the list so it is fetched again.
                clearItems()
            }
            "cmdBrandKitElementSelected" -> {
                // Folder openings are routed by asset type in extra and by the context's ordinal
                // in number; other selections end here.
                if (assetType != event.extra)
                    return

                if (activity?.isFinishing == false && isAttached()) {
                    val folder = event.data
                    if (folder is FolderAsset && brandKitContext == BrandKitContext.values()[event.number]) {
                        folderStack.push(folder)
                        clearItems()
                        refreshItems()
                    }
                }
            }
            "cmdUpdateParentIdOfElement" -> {
                // Sent on a drop: data is the dragged item and extra the target folder, or null.
                @Suppress("UNCHECKED_CAST")
                val item = event.data as? BrandKitItem as T? ?: return

                // Moves are ignored for items this list does not show, while detached, and during
                // a search.
                if (!items.contains(item) || !isAttached() || (isSearchVisible && searchQuery.isNotEmpty()))
                    return

                AppLogger.logEventWithParams("Drop library element", mapOf("item" to item.type))

                // Without an explicit target the element moves up to the parent of the current folder
                val folder = event.extra as? BrandKitItem ?: folderStack.getOrNull(folderStack.size - 2)
                // Without a bound holder for the item the move is dropped, because its name field
                // is disabled for the request.
                val holder = recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(items.indexOf(item))) as? BrandKitElements<T>.ElementViewHolder ?: return
                // Example: with folders A, B and C open (size 3) and no target, getOrNull(1) gives
                // B; with one folder open, index -1 gives null and newParentId 0, the top level.
                val newParentId = (folder as? FolderAsset)?.folderId2 ?: 0L

                // A target that is some other kind of item is not a folder, so nothing moves.
                if (folder != null && folder !is FolderAsset)
                    return

                // Remembered so the item is removed only if the same folder is still shown when
                // the response arrives.
                val oldFolderId = folderId
                // The copy carries the new parent, with the top level sent as -1; the shown item
                // stays untouched until success.
                val updatedItem = copyItem(item).apply { folderId = if (newParentId > 0L) newParentId else -1L }

                holder.enableEditing(false)

                // Progress shows on the parent screen when this list is nested in one.
                val progressTarget = (parentFragment as? ScreenFragment) ?: this
                progressTarget.showProgress()

                val body = updatedItem.toJson().toBody()
                FirestarterK<JSONObject>(
                    activity, "$itemsUrl/${item.assetId}", body, brandKitContext.apiBase(),
                    method = MethodType.PATCH
                ) { response ->
                    if (response.result != null) {
                        if (folderId == oldFolderId)
                            // On success the item leaves this folder's list and, through remove,
                            // the cache.
                            remove(item)
                    } else
                        showError(true)

                    holder.enableEditing(true)
                    progressTarget.hideProgress()
                }
            }
            "cmdPhotoUploadProgressUpdate" -> {
                // Accepts progress for this context's picking flows, or for placeholder flows in
                // the placeholder context when uploads are allowed.
                if (!(event.flow in pickingFlows() && event.data == brandKitContext) && !(canUpload() && event.flow in placeholderFlows() && event.data == placeholderContext))
                    return
                // activity?.isFinishing != false is also true when there is no activity, so lists
                // without one stop here.
                if (activity?.isFinishing != false || !isAttached())
                    return

                val progress = event.number

                flProgress?.visibility = View.VISIBLE

                // Example: 40 sets a determinate bar at 40; 100 fills it and 10 ms later the bar
                // turns indeterminate; a later 55 turns it determinate again. 0 or less only shows
                // the frame.
                if (progress > 0) {
                    if (progress == 100) {
                        defer(10L) {
                            progressBarUpload?.isIndeterminate = true
                        }
                    } else if (progressBarUpload?.isIndeterminate == true) {
                        progressBarUpload?.isIndeterminate = false
                    }

                    progressBarUpload?.progress = progress
                }
            }
            "cmdPhotoUploaded" -> {
                // Unlike progress, selection and cancel, finished uploads are taken only for this
                // context's own picking flows.
                if (!(event.flow in pickingFlows() && event.data == brandKitContext))
                    return
                if (activity?.isFinishing != false || !isAttached())
                    return

                flProgress?.visibility = View.GONE
                // Hides the progress frame and hands the uploaded media to the subclass.
                onMediaUploaded(event.media!!, event.flow!!)
            }
            "cmdMediaSelected" -> {
                if (!(event.flow in pickingFlows() && event.data == brandKitContext) && !(canUpload() && event.flow in placeholderFlows() && event.data == placeholderContext))
                    return
                if (activity?.isFinishing != false || !isAttached())
                    return

                flProgress?.visibility = View.VISIBLE
                progressBarUpload?.isIndeterminate = true

                val media = event.media!!
                // Copies the shared replacement id onto the media before it is uploaded or passed
                // on.
                media.willReplaceSvgId = willReplaceSvgId

                // Uploadable media goes through EditorUploader at original size, which reports
                // progress and completion as events; other media already has a URL and is reported
                // as uploaded at once.
                if (media.isUploadable) {
                    val act = activity ?: return
                    EditorUploader(act, listOf(media), EditorUploader.PhotoResizingLogic.Original, null, event.flow!!, event.data as BrandKitContext).startUploads()
                } else {
                    media.url?.let {
                        // A URL ending in .svg, in any letter case, marks the media as svg.
                        if (it.endsWith(".svg", true))
                            media.confirmedExtension = "svg"
                    }

                    Event("cmdPhotoUploaded", data = event.data, media = media, flow = event.flow).post(0L)
                }
            }
            "cmdPhotoUploadCancelled" -> {
                if (!(event.flow in pickingFlows() && event.data == brandKitContext) && !(canUpload() && event.flow in placeholderFlows() && event.data == placeholderContext))
                    return
                if (activity?.isFinishing != false || !isAttached())
                    return

                // A cancelled upload only hides the progress frame.
                flProgress?.visibility = View.GONE
            }
        }
    }

    override fun onRefresh() {
        // Lists other than folders ask the folders row for the same context and type to reload
        // before refreshing.
        if (assetType != BrandKitAssetType.FOLDER)
            Event("cmdRefreshBrandKitFolders", number = brandKitContext.ordinal, data = assetType).post(0L)

        super.onRefresh()
    }

    /**
     * Checked in order: no message while loading, then the empty folder, then the owner's empty or
     * no-results text, else no results.
     */
    override val emptyMessageRes get() =
        when {
            isLoadingItems() -> 0
            folderId > 0L -> R.string.this_folder_is_empty
            editable && !isLoadingItems() && cachedItems() != null -> {
                if (isSearchVisible && searchQuery.isNotEmpty()) R.string.no_results
                else R.string.you_have_not_created_any_items_yet_library
            }
            else -> R.string.no_results
        }

    /**
     * Columns about 120 px wide on phones or 160 px on tablets, at least 2; for example 1080 / 120
     * = 9 columns, while 200 / 120 = 1 is raised to 2.
     */
    override val spanCount get() = (screenSize.x / if (isTablet) 160 else 120).coerceAtLeast(2)

    override fun fetchItems(refresh: Boolean) {
        fetchItems(refresh, isPaginated())
    }

    /**
     * Only the top level pages; a folder's contents come in one request.
     */
    fun isPaginated() = isPaginationEnabled && folderId <= 0L

    override val isRefreshDisabled get() = super.isRefreshDisabled || !hasBrandKit()

    /**
     * True when a brand kit exists, nothing loads and the subclass has no cache yet, so the first
     * fetch is still due.
     */
    fun fetchOnCreate() = hasBrandKit() && !isLoadingItems() && cachedItems() == null

    /**
     * A top-level list without a cache counts as loading until the first response.
     */
    override val isLoading: Boolean
        get() = super.isLoading || fetchOnCreate() && folderId <= 0L

    override val isEmptyStateEnabled: Boolean
        get() = showEmptyView()

    /**
     * Cached data is not reported while the subclass is loading.
     */
    override fun hasCachedData(dataKey: String) = super.hasCachedData(dataKey) && !isLoadingItems()

    override val itemsCopy: List<T>
        get() =
            if (isLoadingItems() || (isSearchVisible && this !is BrandKit && searchQuery.isNotEmpty()))
                emptyList()
            // A folder's contents are never cached: it keeps the items it shows (the folders row
            // keeps its folders by folder id).
            else if (folderId > 0L && this !is BrandKitFolders) ArrayList(items)
            else cachedItems().orEmpty()

    /**
     * Builds the URL from folder, paging and search, then loads and applies the JSON array.
     * Example: phone, top level, paged, not refreshing, 60 items counted, query "red cars" gives
     * itemsUrl?limit=30&first=60&q=red+cars; folder 42 gives the folder endpoint plus
     * /42/resources, unpaged.
     */
    fun fetchItems(refresh: Boolean, paginated: Boolean) {
        if (hasBrandKit() && !isLoadingItems()) {
            val pagination = getRecyclerPagination()
            // Captured so a response arriving after the folder, search or context changed is not
            // shown.
            val dataKey = defaultCacheKey
            // Folder at request time; the loadIfNeeded callback compares it with the current
            // folderId.
            val folderId = folderId
            // Search filtering applies to every list except BrandKit.
            val searching = isSearchVisible && this !is BrandKit && searchQuery.isNotEmpty()
            val limit = if (isTablet) 50 else 30
            // A refresh starts at 0; a further page starts after the items the pagination already
            // counts.
            val first = if (refresh) 0 else pagination.itemCount

            var url = if (folderId > 0L) BrandKitAssetType.FOLDER.buildEndpoint(brandKitContext.isCompany) else itemsUrl

            if (folderId > 0L)
                url += "/$folderId/resources"
            else if (refresh)
                // A top-level refresh also reloads the folders row.
                showFolders(true)

            if (paginated)
                url += "?limit=$limit&first=$first"

            if (searching) {
                // q follows the paging parameters with &, or starts the query string with ?.
                url += if (url.contains('?')) '&' else '?'
                url += "q=" + URLEncoder.encode(searchQuery, "utf-8")
            }

            // Paged, folder and search loads always request. A plain top-level load is left to
            // brandKitContext.loadIfNeeded, whose callback refreshes the list if the folder is
            // unchanged and clears loading; the request below runs only when that call returns
            // true.
            if (paginated || folderId > 0L || searching || brandKitContext.loadIfNeeded(assetType, null) {
                    if (folderId == this.folderId)
                        refreshItems()
                    clearLoading()
                }) {
                FirestarterK<Any>(activity, url, baseUrl = brandKitContext.apiBase()) { response ->
                    val result = response.result

                    if (result is JSONArray) {
                        // Entries that parseItem turns into null are skipped.
                        val loaded = (0 until result.length()).mapNotNull { parseItem(result.getJSONObject(it)) }

                        // Only a complete top-level list without a search is handed to setItems.
                        if (folderId <= 0L && !searching && (refresh || !paginated))
                            setItems(loaded)

                        // A refresh or unpaged load replaces the shown list, adding the buttons; a
                        // further page is appended after the shown items without touching the
                        // cache.
                        if (dataKey == defaultCacheKey) {
                            if (refresh || !paginated) setAll(loaded)
                            else addItems(items.size, loaded, false)
                        }
                    } else if (result == null)
                        // A null result counts as a failed request; other non-array results change
                        // nothing.
                        showError(true)

                    hideProgress()
                    clearLoading()
                }
            }

            return
        }

        // Without a brand kit, or while the subclass is loading, the list is emptied instead.
        clearItems()
        hideProgress()
    }

    /**
     * Tells the folders row which folder, context, query and asset type to show; refresh asks it
     * to reload.
     */
    fun showFolders(refresh: Boolean = false) {
        val folderName = if (folderStack.empty()) null else folderStack.peek().name
        val folderId = folderId
        val type = assetType

        Event("cmdShowBrandKitFolders", folderName ?: "", brandKitContext.ordinal, searchQuery, type, flag = refresh, delay = folderId).post(0L)
    }

    /**
     * With indefinite the snackbar gets -2 and an OK action, otherwise 0 and no action; the second
     * line depends on whether the device is online.
     */
    fun showError(indefinite: Boolean = false) = showSnackbar(
        stringOf(R.string.could_not_access_your_brand_kit) + '\n' + stringOf(
            if (isOnline(activity)) R.string.please_try_again_soon
            else R.string.please_check_your_connection
        ),
        if (indefinite) -2 else 0,
        colorOf(R.color.error),
        if (indefinite) stringOf(android.R.string.ok) else null
    )

    /**
     * True only when the user has a brand kit. A logged-in unverified user is asked to verify;
     * anyone else without a brand kit gets a toast and the upgrade screen, labelled "Use" or "Add"
     * plus target, such as "Add Brand Kit Elements" for an empty title.
     */
    fun checkBrandKitAccess(use: Boolean = false, target: String = title.ifEmpty { "Brand Kit Elements" }): Boolean {
        if (!isVerified() && isLoggedIn()) {
            activity?.promptVerification()
        } else if (hasBrandKit()) {
            return true
        } else {
            toastResource(R.string.upgrade_now_to_unlock_brand_kit)
            openUpgradeScreen(activity, (if (use) "Use" else "Add") + ' ' + target)
        }

        return false
    }

    /**
     * -2 is the folders row, -1 the base class's default holder, 1 and 2 the add buttons, -4 and
     * below empty-state holders; any other type, such as 0 and 3 from getItemViewType, raises
     * IllegalArgumentException here.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> {
        return when (viewType) {
            -2 -> FolderViewHolder(v)
            -1 -> createDefaultViewHolder(v, viewType)
            1, 2 -> PlainViewHolder(v)
            in Int.MIN_VALUE..-4 -> createEmptyHolder(v, viewType)
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Backs isEmptyStateEnabled; isEmpty already counts a list holding only add buttons as empty.
     */
    open fun showEmptyView(): Boolean {
        if (isEmpty) {
            if (!isSearchVisible || searchQuery.isEmpty()) {
                // Outside a search, a non-empty or not-yet-cached list shows no empty view when
                // the brand kit is there (a folder's contents are never cached). While loading it
                // never shows.
                if (folderId <= 0L && cachedItems()?.isEmpty() != true && (hasBrandKit() || cachedItems() != null))
                    return false
            }

            if (!isLoadingItems())
                return true
        }

        return false
    }

    /**
     * Example: one add button and loaded [a, b] give [ADD, a, b]; two give [ADD, ADD_EXTRA, a, b].
     * The result is a set, so equal items appear once.
     */
    fun setAll(items: Collection<T>?) {
        // Add buttons are placed before the loaded items
        val withButtons = when (addButtonCount()) {
            0 -> items
            1 -> setOf(createSpecialItem("ADD")) + (items ?: emptySet())
            else -> setOf(createSpecialItem("ADD"), createSpecialItem("ADD_EXTRA")) + (items ?: emptySet())
        }

        // Passes the combined list to the base class, then updates the folders row.
        super.setCachedItems(withButtons.orEmpty())
        showFolders()

        // A pending add flow from the arguments starts once the first items are in.
        if (showAddFlow) {
            showAddFlow = false
            arguments?.remove("argAddFlow")
            launchAddFlow()
        }
    }

    inner class FolderViewHolder(v: View) : FoldersViewHolder<T>(this@BrandKitElements, v) {

        override val folderScreen = Screen.BRAND_KIT_FOLDERS

        /**
         * Passes the context ordinal, asset type ordinal, current folder and query to the folders
         * screen, titled with the open folder's name or with none at the top level.
         */
        override fun showFolders(fragment: ScreenFragment): ScreenFragment {
            fragment.withArgs(
                "argBrandKitContext" to brandKitContext.ordinal,
                "index" to assetType.ordinal,
                "argFolderId" to folderId,
                "search_query" to searchQuery
            )

            fragment.setScreenTitle(if (folderStack.empty()) null else folderStack.peek().name)

            return fragment
        }

    }

    /** A header row: its label (tvLabel, set to [label] when one is given) and its add button (bAdd), which starts the list's add flow. */
    open inner class HeaderViewHolder(v: View, label: String? = null) : AbstractItemHolder(v) {
        val labelTv: TextView? = v.findViewById(R.id.tvLabel)
        val addButton: View = v.findViewById(R.id.bAdd)

        init {
            if (label != null)
                labelTv?.text = label
            addButton.setOnClickListener { launchAddFlow() }
        }
    }

    /**
     * The add button stays invisible until onItemSelected shows it for editable lists.
     */
    inner class AddViewHolder(v: View, label: String?) : HeaderViewHolder(v) {
        val bAdd: View = v.findViewById(R.id.bAdd)
        val tvLabel: TextView? = v.findViewById<View>(R.id.tvLabel) as? TextView

        init {
            if (label != null && tvLabel != null)
                tvLabel.text = label

            if (assetType == BrandKitAssetType.FONT)
                // Font lists tag their add button for tests.
                brandKit.fontList.button.add.set(bAdd)

            bAdd.setOnClickListener {
                launchAddFlow()
            }

            bAdd.visibility = View.INVISIBLE
        }

        override fun onItemSelected(position: Int) {
            bAdd.visibility = if (editable) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Full-width section header that takes drops through the drag listener and renames in place by
     * swapping its label for the name field.
     */
    open inner class SectionViewHolder(v: View) : NamedElementViewHolder(v, false), FolderDragListener.DragTarget {
        val tvName: TextView = v.findViewById(R.id.tvName)
        val bAction: ImageView = v.findViewById(R.id.bMore)

        var inEditMode = false

        /**
         * The section item at this holder's position, as seen by the drop target.
         */
        override val parent: Any?
            get() = dataPosition?.let { items[it.toInt()] }
        override val itemWidthFraction = 1.2f
        override val overlayView: View? = null
        override val isAppStateSection = false

        init {
            // Only folder lists keep clicks on a section.
            if (assetType != BrandKitAssetType.FOLDER)
                v.setOnClickListener(null)

            v.setDragListener(true)

            // Typing mirrors the name into the label, so leaving edit mode shows it at once.
            etName?.let { et ->
                et.onTextChange { tvName.text = et.text }
            }

            // In edit mode the button confirms by leaving edit mode; otherwise it opens the item
            // menu.
            bAction.setOnClickListener {
                if (inEditMode) setEditMode(false)
                else dataPosition?.let { position -> showItemMenu(bAction, position.toInt()) }
            }
            bAction.visibility = View.GONE
        }

        /**
         * Options need an editable list and a logged-in user.
         */
        val showSectionOptions = showOptions && isLoggedIn()

        /**
         * Redraws label, field and button for the current mode, since holders are reused.
         */
        override fun bind(position: Int, item: T) {
            super.bind(position, item)
            tvName.text = item.name

            tvName.visibility = if (inEditMode) View.GONE else View.VISIBLE
            etName?.visibility = if (inEditMode) View.VISIBLE else View.GONE

            bAction.tint(if (inEditMode) accentColor else colorOf(R.color.iconInactive))
            bAction.setImage(if (inEditMode) R.drawable.ic_done_24dp else R.drawable.ic_more_vert_24dp)

            bAction.visibility = if (showSectionOptions) View.VISIBLE else View.GONE
        }

        override fun canEdit() = showSectionOptions

        /**
         * Rename from the menu enters edit mode instead of opening a dialog.
         */
        override fun edit(): Boolean {
            setEditMode(true)
            return true
        }

        /**
         * Leaving edit mode clears the field's focus, which makes NamedElementViewHolder save the
         * name; entering it focuses the field through edit().
         */
        fun setEditMode(inEditMode: Boolean) {
            this.inEditMode = inEditMode

            (if (inEditMode) brandKit.cell.button.accept else brandKit.cell.button.options).set(bAction)

            if (!this.inEditMode)
                etName?.clearFocus()
            etName?.visibility = if (this.inEditMode) View.VISIBLE else View.GONE
            tvName.visibility = if (this.inEditMode) View.GONE else View.VISIBLE
            if (this.inEditMode) super.edit()

            bAction.tint(if (this.inEditMode) accentColor else colorOf(R.color.iconInactive))
            bAction.setImage(if (this.inEditMode) R.drawable.ic_done_24dp else R.drawable.ic_more_vert_24dp)
        }
    }

    /**
     * Base for cells with a more button, which opens the item menu for the holder's current
     * position.
     */
    abstract inner class ElementViewHolder(v: View) : BaseItemHolder(v, true) {
        val bMore: ImageView? = v.findViewById<View>(R.id.bMore) as? ImageView
        val showOptions = editable && isLoggedIn()

        init {
            // Tags the more button for tests.
            brandKit.cell.button.options.set(bMore)

            if (bMore != null)
                bMore.setOnClickListener {
                    dataPosition?.let { position -> showItemMenu(bMore, position.toInt()) }
                }

            bMore?.visibility = View.GONE
        }

        /**
         * Subclasses call super.bind so the more button follows canEdit().
         */
        open fun bind(position: Int, item: T) {
            bMore?.visibility = if (canEdit()) View.VISIBLE else View.GONE
        }

        override fun bindItem(position: Int, item: T) = bind(position, item)

        open fun canEdit() = showOptions

        /**
         * Turns the cell's editing off and back on around a request for its item.
         */
        abstract fun enableEditing(enable: Boolean)
    }

    /**
     * Cell with an optional name field; in editable lists the name is saved when the field loses
     * focus, which back on the keyboard also causes.
     */
    abstract inner class NamedElementViewHolder(v: View, val isEditable: Boolean = true) : ElementViewHolder(v) {

        val etName: EditTextWithOnBack? = v.findViewById<View>(R.id.etName) as? EditTextWithOnBack

        init {
            brandKit.cell.textField.name.set(etName)

            if (etName != null) {
                if (editable) {
                    // Looks the item up at the moment of the change, since the holder may have
                    // been rebound.
                    val onNameChanged: (String) -> Unit = { name ->
                        dataPosition?.let { position -> onItemNameChanged(items[position.toInt()], this, name) }
                    }

                    // Typing clears any error shown on the field.
                    etName.onTextChange { etName.error = null }
                    etName.setOnEditTextImeBackListener { _, _ -> etName.clearFocus() }
                    etName.setOnFocusChangeListener { _, hasFocus ->
                        if (!hasFocus)
                            onNameChanged(etName.text.toString())
                    }
                } else {
                    // Read-only lists show no hint and keep the field disabled.
                    etName.hint = null
                    etName.isEnabled = false
                }
            }
        }

        override fun bind(position: Int, item: T) {
            super.bind(position, item)

            // Hint and enabled state follow canEdit() for each item.
            if (canEdit()) {
                etName?.setHint(R.string.add_name)
            } else {
                etName?.hint = null
            }

            etName?.isEnabled = canEdit()
            // Setting the text does not save it; only losing focus does.
            etName?.setText(item.name)
        }

        override fun enableEditing(enable: Boolean) {
            etName?.enable(enable)
        }

        /**
         * Returns true when there is a field, which is enabled and focused 100 ms later; false
         * makes showEditNameDialog open a dialog.
         */
        open fun edit(): Boolean {
            return if (etName != null) {
                defer(100L) {
                    enableEditing(true)
                    etName.requestFocus()
                }
                true
            } else false
        }

    }

    /**
     * Holder for the add buttons (view types 1 and 2); it binds nothing.
     */
    inner class PlainViewHolder(v: View) : BaseItemHolder(v, true) {
        override fun bindItem(position: Int, item: T) {}
    }

    /**
     * Inserts into the shown list and, with saveInCache, into the cache at the same place minus
     * the add buttons: with one add button, index 1 becomes cache index 0.
     */
    fun insertItem(index: Int, item: T, saveInCache: Boolean) {
        add(index, item)

        if (saveInCache)
            cachedItems()?.add(index - addButtonCount(), item)

        Event("cmdBrandKitItemsUpdated", assetType).post(0L)
    }

    /**
     * New items go first, right after any add buttons.
     */
    open fun addItem(item: T) {
        insertItem(addButtonCount(), item, true)
    }

    /**
     * Same index shift as insertItem, for several items.
     */
    fun addItems(index: Int, items: Collection<T>, saveInCache: Boolean) {
        super.insertItems(index, items)

        if (saveInCache)
            cachedItems()?.addAll(index - addButtonCount(), items)

        Event("cmdBrandKitItemsUpdated", assetType).post(0L)
    }

    /**
     * Inserts through the base class also go into the cache.
     */
    override fun insertItems(position: Int, items: Collection<T>) {
        addItems(position, items, true)
    }

    override fun set(index: Int, item: T): T = replaceItem(index, item, true)

    /**
     * Replaces the shown item by list index but the cached one by asset id, since the cache has no
     * add buttons. With no cached item of that id, indexOfFirst gives -1, the assignment throws
     * and the error is only logged.
     */
    fun replaceItem(index: Int, item: T, inCache: Boolean): T {
        val oldValue = items.set(index, item)
        notifyItemChanged(toAdapterPosition(index))

        if (inCache) {
            cachedItems()?.let { list ->
                try {
                    list[list.indexOfFirst { it.assetId == item.assetId }] = item
                } catch (t: Throwable) {
                    logThrowable(6, t)
                }
            }
        }

        Event("cmdBrandKitItemsUpdated", assetType).post(0L)
        return oldValue
    }

    override fun remove(item: T): T? = removeItem(item, true)

    /**
     * Removes by list position and from the cache by asset id; an item missing from the cache is
     * logged as in replaceItem.
     */
    fun removeItem(item: T, inCache: Boolean): T? {
        val oldValue = remove(items.indexOf(item))

        if (inCache) {
            cachedItems()?.let { list ->
                try {
                    list.removeAt(list.indexOfFirst { it.assetId == item.assetId })
                } catch (t: Throwable) {
                    logThrowable(6, t)
                }
            }
        }

        Event("cmdBrandKitItemsUpdated", assetType).post(0L)
        return oldValue
    }

    /**
     * Section items span the whole row.
     */
    override fun isFullSpanAt(position: Int) = items.getOrNull(toDataPosition(position))?.type == "SECTION"

    /** Number of add buttons shown before the items. */
    open fun addButtonCount(): Int =
        if (cachedItems()?.isEmpty() != true || !canUpload() || !editable || isLoadingItems() || isSearchVisible && searchQuery.isNotEmpty()) 0
        else 1

    /**
     * Separate caches per company or user and per search text or folder, such as a _company_42
     * suffix for folder 42 or _user_red while searching for red outside BrandKit.
     */
    override val defaultCacheKey get() = super.defaultCacheKey + "_" + (if (brandKitContext.isCompany) "company" else "user") + "_" + (if (isSearchVisible && this !is BrandKit && searchQuery.isNotEmpty()) searchQuery else folderId.toString())

    /**
     * addButtonCount is 1 only when the cache exists and is empty, uploads and editing are
     * allowed, nothing loads and no search runs; such a list shows one add button and still counts
     * as empty.
     */
    override val isEmpty get() = items.size <= addButtonCount()

    /**
     * ADD and ADD_EXTRA map to the add-button types, sections to 3, every other item to 0.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        val itemId = item.type

        return when (itemId) {
            "ADD" -> 1
            "ADD_EXTRA" -> 2
            "SECTION" -> 3
            else -> 0
        }
    }

    /**
     * Add buttons start the add flow named by their type; other items are picked.
     */
    override fun onItemClick(v: View, position: Int) {
        val item = items[position]

        if (item.type != "ADD" && item.type != "ADD_EXTRA") {
            selectElement(item)
        } else {
            launchAddFlow(item.type)
        }
    }

    override fun onItemLongClick(v: View, position: Int) {
        val item = items[position]
        val itemId = item.type

        if (itemId == "ADD" || itemId == "ADD_EXTRA")
            return

        // Managers of an editable list drag items when no search runs; the item travels as the
        // drag's local state for the drop handler.
        if (editable && brandKitContext.isManager && (!isSearchVisible || searchQuery.isEmpty())) {
            AppLogger.logEventWithParams("Start library drag", mapOf("item" to item.type))

            try {
                val builder = View.DragShadowBuilder(v)

                // startDragAndDrop needs API 24 (N); older versions use the deprecated startDrag.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    @Suppress("DEPRECATION")
                    v.startDrag(null, builder, item, 0)
                else
                    v.startDragAndDrop(null, builder, item, 0)
                scrollTo(0)
            } catch (t: Throwable) {
                logThrowable(6, t)
            }
        } else if (editable || item.thumbUrl.isNotEmpty()) {
            // Otherwise a long press opens the menu if the list is editable or the item has a
            // thumbnail to view.
            showItemMenu(v, position)
        }
    }

    /**
     * Builds a popup for item i and removes entries that do not apply: remove background when the
     * subclass cannot, view without a thumbnail, download without a file, and rename and remove
     * outside editable lists. Kept entries get test tags.
     */
    open fun showItemMenu(v: View, i: Int) {
        val item = items[i]

        val act = activity ?: return

        // Non-section items in a manager context open the menu below and to the end; others open
        // only to the end.
        val menu = PopupMenuWithIcons(
            act,
            v,
            if (item.type != "SECTION" && brandKitContext.isManager) Gravity.BOTTOM or Gravity.END else Gravity.END
        )
        // Titles are set before inflating; rename reads edit name or add name depending on whether
        // the item has one.
        menu.setTitleResIds(
            R.id.remove_background to R.string.remove_image_background,
            R.id.download to R.string.download,
            R.id.edit_name to if (!item.name.isNullOrEmpty())
                R.string.edit_name
            else
                R.string.add_name,
            R.id.delete to R.string.remove
        )

        menu.inflate(R.menu.brand_kit_element)

        if (canRemoveBackground(item))
            brandKit.button.removeBackground.set(menu.menu.findItem(R.id.remove_background))
        else
            menu.menu.removeItem(R.id.remove_background)

        if (item.thumbUrl.isEmpty())
            menu.menu.removeItem(R.id.view)
        else
            brandKit.button.view.set(menu.menu.findItem(R.id.view))

        if (item.downloadUrl() == null)
            menu.menu.removeItem(R.id.download)
        else
            brandKit.button.download.set(menu.menu.findItem(R.id.download))

        if (editable) {
            brandKit.button.editName.set(menu.menu.findItem(R.id.edit_name))
            brandKit.button.remove.set(menu.menu.findItem(R.id.delete))
        } else {
            menu.menu.removeItem(R.id.edit_name)
            menu.menu.removeItem(R.id.delete)
        }

        menu.setOnMenuItemClickListener { menuItem -> onItemMenuItemClick(menuItem, item, i) }

        menu.show()
    }

    /** The item menu's shared handler: view, remove background, download, edit name and delete. */
    fun onItemMenuItemClick(menuItem: MenuItem, item: T, i: Int) = run {
        when (menuItem.itemId) {
            R.id.view -> item.openPreview()
            R.id.remove_background -> removeBackground(item)
            R.id.download -> startDownload(item)
            R.id.edit_name -> showEditNameDialog(item, i)
            R.id.delete -> item.delete()
        }
        true
    }

    /**
     * Downloads the item's file through DownloadAndOpenFileService; without the storage permission
     * it asks for it with code 5002 and keeps the item in pendingDownloadItem. Items without a
     * file do nothing.
     */
    fun startDownload(u: BrandKitItem) {
        u.downloadUrl()?.let { url ->
            if (hasPermissionOrRequest(5002, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                activity?.let { context ->
                    AppLogger.logEvent("Download library ${u.type}")

                    context.launchService(
                        context.intentFor<DownloadAndOpenFileService>("argUrlString" to url, "item" to (u.name ?: ""))
                    )
                }
            } else
                pendingDownloadItem = u
        }
    }

    /**
     * Needs brand kit access. In the editor the toolbar activity closes, for managers the item is
     * previewed; the selection is posted with the context in extra, and non-manager picker or
     * container screens close.
     */
    fun pickElement(item: T, flow: MediaPickingFlow?) {
        if (!checkBrandKitAccess(true))
            return

        if (brandKitContext.isEditor) {
            toolbarActivity?.finish()
        } else if (brandKitContext.isManager)
            item.openPreview()

        Event("cmdBrandKitElementSelected", data = item, extra = brandKitContext, flow = flow).post(0L)

        if (!brandKitContext.isManager && (activity is MediaPickerActivity || activity is ContainerActivity))
            activity?.finish()
    }

    /** The file that [startDownload] saves: the image or media file, none for other items. */
    fun BrandKitItem.downloadUrl(): String? = when (this) {
        is BrandKitImage -> source
        is MediaAsset -> source
        else -> null
    }

    /**
     * Opens the image viewer with the source, or the thumbnail for a MediaAsset whose getType() is
     * 2, plus the thumbnail as preview and the size as JSON; other items are reported as an
     * exception instead.
     */
    open fun BrandKitItem.openPreview() {
        val (url, size) = when (this) {
            is BrandKitImage -> source to size
            is MediaAsset -> (if (getType() == 2) thumbUrl else source) to size
            else -> null to null
        }

        if (url != null && size != null) {
            toolbarActivity?.let { activity ->
                val fragment = DialogScreen.IMAGE_VIEWER.create()
                fragment.withArgs(
                    "argUrlString" to url,
                    "argPreviewUrl" to thumbUrl,
                    "argPreviewBlankSize" to size.toJsonString()
                )
                activity.showDialogFragment(fragment, false)
            }
        } else
            reportException(Exception("Clicked view for $type"))
    }

    /**
     * Prefers renaming in place; the holder lookup adds 1 to the adapter position while the empty
     * view shows.
     */
    fun showEditNameDialog(item: T, i: Int) {
        if (!isAttached())
            return

        val holder = recyclerView.findViewHolderForAdapterPosition(
            toAdapterPosition(i) + if (showEmptyView()) 1 else 0
        ) as? BrandKitElements<T>.NamedElementViewHolder

        // With no bound named holder or no name field, a text dialog asks for the name and passes
        // it to onItemNameChanged.
        if (holder?.edit() != true) {
            showEditTextDialogForFragment(
                R.string.preset_name,
                if (!item.name.isNullOrEmpty())
                    R.string.edit_name
                else
                    R.string.add_name, null,
                initialText = item.name
            ) { newName ->
                onItemNameChanged(item, holder, newName)
                null
            }
        }
    }

    /**
     * Creates this new item on the server. Its order follows the last cached item (last order 7
     * gives 8, an empty cache gives 1); without a cache it is flagged addToEnd. with fills in
     * fields, and modifyResult adjusts the parsed response before it is added.
     */
    fun T.create(list: List<T>? = cachedItems(), modifyResult: ((T) -> Unit)? = null, with: T.() -> Unit) {
        if (list != null)
            order = (list.lastOrNull()?.order ?: 0) + 1
        else
            addToEnd = true

        // New items go into the folder currently shown.
        this.folderId = this@BrandKitElements.folderId
        with()
        showProgress()
        AppLogger.logEvent("Add library $type")

        FirestarterK<JSONObject>(activity, itemsUrl, toJson().toBody(), brandKitContext.apiBase()) { response ->
            val result = response.result

            if (result != null) {
                val item = parseItem(result)!!
                item.justCreated = true
                modifyResult?.invoke(item)
                // Marked justCreated and inserted after the add buttons, in the list and the
                // cache.
                addItem(item)

                if (!isPaused)
                    toastResource(R.string.finished)
            } else
                showError(true)

            hideProgress()
        }
    }

    /**
     * Applies with to a copy, PATCHes it and swaps the copy in by asset id only on success, so a
     * failed request leaves the shown item as it was; the given holder's editing is off during the
     * request.
     */
    fun T.update(vhToDisableFocus: ElementViewHolder? = null, with: T.() -> Unit) {
        val clone = copyItem(this)
        clone.with()
        vhToDisableFocus?.enableEditing(false)
        showProgress()
        AppLogger.logEvent("Update library $type")

        val body = clone.toJson().toBody()
        FirestarterK<JSONObject>(activity, "$itemsUrl/${this.assetId}", body, brandKitContext.apiBase(), method = MethodType.PATCH) { response ->
            if (response.result != null)
                replaceItemWhere(clone) { it.assetId == this@update.assetId }
            else
                showError(true)

            vhToDisableFocus?.enableEditing(true)
            hideProgress()
        }
    }

    /**
     * Sections go to removeSection without a request. Other items are removed on 204; 400 means
     * the folder still has content, 412, 428 and a 500 mentioning placeholder mean the brand kit
     * is linked to the item, and anything else shows the generic error.
     */
    fun T.delete() {
        showProgress()
        AppLogger.logEvent("Remove library $type")

        if (type == "SECTION") {
            removeSection(this)
        } else {
            FirestarterK<JSONObject>(
                activity, "$itemsUrl/${this.assetId}", baseUrl = brandKitContext.apiBase(),
                method = MethodType.DELETE, readBodyOnFailure = true
            ) { response ->
                when (response.status) {
                    204 -> remove(this@delete)
                    400 -> showSnackbar(
                        R.string.please_remove_all_folders_and_content_inside_before_removing_this_folder,
                        -2, colorOf(R.color.error), android.R.string.ok
                    )
                    412, 428 -> showSnackbar(
                        R.string.unable_to_delete_this_resource_because_your_brand_kit_is_linked_to_it,
                        -2, colorOf(R.color.error), android.R.string.ok
                    )
                    // readBodyOnFailure lets the failure body be read here for its message.
                    500 -> {
                        if (response.result?.optString("message")?.contains("placeholder", true) == true)
                            showSnackbar(
                                R.string.unable_to_delete_this_resource_because_your_brand_kit_is_linked_to_it,
                                -2, colorOf(R.color.error), android.R.string.ok
                            )
                        else
                            showError(true)
                    }
                    else -> showError(true)
                }

                hideProgress()
            }
        }
    }

    /**
     * Saves the query per screen, leaves all folders for a non-empty query, updates the folders
     * row and refetches, while BrandKit only empties its list. Returns false only when search is
     * not visible.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return if (isSearchVisible) {
            searchQuery = query
            usagePrefs().writeString("prefsKeyLastSearchFor_" + screen!!.name, searchQuery)

            if (query.isNotEmpty()) {
                folderStack.clear()
                rootFolderId = 0L
            }

            showFolders()

            if (this is BrandKit) {
                clearItems()
            } else {
                clearItems()
                refreshItems()
            }
            true
        } else {
            false
        }
    }

    fun onSearchTextSet(text: String) { }

    override val isSearchVisible: Boolean
        get() = true

    override fun onMenuItemActionExpand(item: MenuItem) = true

    override fun onMenuItemActionCollapse(item: MenuItem) = true

    override val layoutRes get() = R.layout.fragment_brand_kit_elements

    /**
     * -1 gives the pagination progress row and -2 the folders row; other types raise
     * IllegalArgumentException here.
     */
    open fun layoutFor(viewType: Int): Int {
        return when (viewType) {
            -1 -> {
                super.getLayoutRes(viewType)
                R.layout.progress_pagination
            }
            -2 -> R.layout.item_folders
            else -> throw IllegalArgumentException()
        }
    }

    override fun getLayoutRes(viewType: Int) = layoutFor(viewType)

    /**
     * Request 5002 comes from startDownload. Denial shows a toast and drops the pending item; a
     * grant retries the download after 500 ms and then clears it; an empty result keeps the item.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            5002 -> {
                if (permissionDenied(grantResults)) {
                    toastMessage(formatStr(R.string.s_need_access_to_your_downloads_folder_to_save_your_file, AppConfig.appName()))

                    pendingDownloadItem = null
                } else if (grantResults.isNotEmpty()) {
                    defer(500L) {
                        pendingDownloadItem?.let {
                            startDownload(it)
                        }

                        pendingDownloadItem = null
                    }
                }
            }
        }
    }

    /**
     * Pairs with restoreQuery in onCreate so the search survives recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveQuery(outState)
    }

}
