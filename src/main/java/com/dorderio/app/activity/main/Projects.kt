/*
 * Shows a paginated grid of design and video projects with ad rows mixed in, and sends each action
 * on a project to the editors, viewers, export, upload and server calls it needs. Items come from
 * insertProjects (network pages) or loadCachedProjects (memory, then preferences). setItems and
 * onItemsChanged add the ad placeholders, then write the ad-free projects back to the cache under
 * defaultCacheKey. Taps reach cellEditPress, cellViewPress, toggleSelection or onOptions.
 * onOptions loads template restrictions and then showOptions, which opens an options dialog and
 * records the project in pendingProjectForExportTitle; the choice made there returns as a
 * "cmdExecuteAction" event that acts on that project. When storage permission is missing, the
 * pending fields keep the request until onRequestPermissionsResult replays it for request code
 * 9001.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import android.os.Bundle
import android.util.LongSparseArray
import android.view.View
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import app.callbacks2.AppConfig
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.fragments.PaginatedRecyclerScreenFragment
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Media
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.cacheProjects
import com.dorderio.app.model.clear
import com.dorderio.app.model.paginationFor
import com.dorderio.app.model.paginationOf
import com.dorderio.app.model.saveProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.VideoUploadService
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.OurAdList
import com.dorderio.app.utilities.canPrintFiles
import com.dorderio.app.utilities.chooseBrandKit
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.fetchPdfProject
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.hasWorkspacePermission
import com.dorderio.app.utilities.isFunctionRestricted
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.isWorkspaceMember
import com.dorderio.app.utilities.joinTeamIfNeeded
import com.dorderio.app.utilities.jsonBody
import com.dorderio.app.utilities.loadFolders
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.app.utilities.mimeTypeOf
import com.dorderio.core.util.openFile
import com.dorderio.app.utilities.openPdfEditor
import com.dorderio.app.utilities.openStore
import com.dorderio.app.utilities.requiresApproval
import com.dorderio.app.utilities.shouldOfferRawPdf
import com.dorderio.app.utilities.getImportedPdfName
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.showUpgradePrompt
import com.dorderio.app.utilities.showsAdsToPremium
import com.dorderio.app.utilities.startConverter
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.verifyAccess
import com.dorderio.app.utilities.whenCacheReady
import com.dorderio.app.widget.Action
import com.dorderio.app.widget.VideoAction
import com.dorderio.app.widget.VideoActionHost
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.checkPermissions
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.permissionsDenied
import com.dorderio.core.util.putJson
import com.dorderio.core.util.runAsync
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastResource
import com.dorderio.dynamic.VideoAssemblyService
import com.dorderio.dynamic.VideoEditorActivity
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.Ad
import app.model.Campaign
import com.dorderio.app.model.ProjectsPagination
import com.dorderio.app.model.RestrictedTemplate
import app.core.isViewAvailable
import app.core.logError
import app.core.logThrowable
import app.core.safeArguments
import app.core.setCallerId
import com.dorderio.app.utilities.setReferrer
import app.core.toolbarActivity
import app.core.addArguments
import okhttp3.FormBody
import org.jetbrains.anko.intentFor
import org.json.JSONArray
import org.json.JSONObject
import app.dialogs.ServerUrls
import app.display.defaultPrefs
import app.display.dimen
import app.display.dp
import com.dorderio.core.util.getObject
import app.display.localized
import app.display.localizedFormat
import app.display.removeKey
import app.display.setOnApplyNavigationBarInset
import com.dorderio.core.util.setPaddingBottom

/**
 * The list is its own ad source and its own cell delegate. Ad slots are plain Project objects that
 * carry adIndex and ad, so any Campaign collection here may hold both real projects and ad
 * placeholders.
 */
abstract class Projects : PaginatedRecyclerScreenFragment<Campaign>(), OurAdList<Campaign>, ProjectViewHolder.CellDelegate {

    abstract override val screen: Screen

    override fun setItems(items: Collection<Campaign>?) {
        // Ad placeholders are mixed in with refresh set to true before the base class stores the
        // items. The next line then caches unfilteredItems, which removes the placeholders again,
        // so the cache keeps the shown projects in order without ads.
        super<PaginatedRecyclerScreenFragment>.setItems(items?.let { addAdsToCollection(it, true) })

        // Only Project instances go into the cache for the current key; filterIsInstance drops
        // every other Campaign type.
        cacheProjects(defaultCacheKey, unfilteredItems.filterIsInstance<Project>().toMutableList())
    }

    override fun onItemsChanged(position: Int, items: Collection<Campaign>) {
        super.onItemsChanged(position, items)

        // Any insertion or replacement is written back to the cache at once, so a later
        // loadCachedProjects shows the changed list.
        cacheProjects(defaultCacheKey, unfilteredItems.filterIsInstance<Project>().toMutableList())
    }

    /**
     * Precondition: item must be a non-null Campaign, because the unchecked cast throws on
     * anything else.
     */
    open fun containsItemAny(item: Any?) = containsItem(item as Campaign)

    override fun updateEmptyState() {
        updateEmptyStateVisibility(paginationOf(this).nextPage == 0)
    }

    /**
     * An item counts as an ad exactly when indexOfAd finds an adIndex on it, so real projects,
     * which have none, give -1.
     */
    open fun containsItem(t: Campaign) = indexOfAd(t) != -1

    /**
     * Starts the video editor with request code 9100. The brand-kit path needs all four
     * conditions: useInEditorAfterUpload, a brandKitContext, workspace membership and the
     * "assets_manage" permission. Every other case builds extras from the fragment arguments and
     * may add a shared-element transition from view. modify lets callers add their own extras to
     * the intent.
     */
    fun open(project: VideoProject, view: View? = null, modify: ((Intent) -> Unit)? = null) {
        if (useInEditorAfterUpload && brandKitContext != null && isWorkspaceMember() && hasWorkspacePermission("assets_manage")) {
            val activity = activity ?: return
            // The editor gets the context chosen in the dialog, not this fragment's
            // brandKitContext, and this path starts with no transition animation.
            chooseBrandKit(activity, true, brandKitContext!!) { context ->
                val intent = this.activity?.intentFor<VideoEditorActivity>(
                    "argProjectId" to project.id,
                    "argBrandKitContext" to context.ordinal,
                    "argUseInEditorAfterUploadToBrandKit" to useInEditorAfterUpload
                )?.apply {
                    modify?.invoke(this)
                }
                startActivityForResult(intent, 9100)
            }
            // Returns so that the plain launch below does not also start the editor.
            return
        }

        val intent = activity?.intentFor<VideoEditorActivity>("argProjectId" to project.id)

        if (intent != null) {
            // Sticker mode applies only when the arguments carry a URI to add and argAsSticker is
            // true. The URI, its extension and the sticker flag are forwarded, and the brand-kit
            // and YouTube extras are then left out.
            if (arguments?.containsKey("argAddUriToVideoProject") == true && safeArguments.getBoolean("argAsSticker")) {
                intent
                    .putExtra("argAddUriToVideoProject", safeArguments.getString("argAddUriToVideoProject")!!)
                    .putExtra("argExtension", safeArguments.getString("argExtension"))
                    .putExtra("argAsSticker", true)
            } else if (brandKitContext != null) {
                intent
                    .putExtra("argBrandKitContext", brandKitContext!!.ordinal)
                    .putExtra("argFolderId", folderId)
                    .putExtra("argUseInEditorAfterUploadToBrandKit", useInEditorAfterUpload)
            } else {
                intent.putExtra("argYouTube", uploadToYouTube)
            }

            // modify runs after the default extras, so any key it sets replaces the value set
            // above.
            modify?.invoke(intent)
        }

        var bundle: Bundle? = null
        // With a cell view, the transition starts from the cell's ivCover image, or from the whole
        // cell if it has no such ImageView. The transition name is the project id. If the fragment
        // has no activity, nothing is launched.
        if (view != null) {
            val activity = activity ?: return
            bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity,
                (view.findViewById<View>(R.id.ivCover) as? ImageView) ?: view,
                project.id
            ).toBundle()
        }
        startActivityForResult(intent, 9100, bundle)
    }

    /**
     * Exports a video project along one of three branches. If it has paid elements that were not
     * bought, the editor opens with the export-flow flag. If storage permission is held, the file
     * is uploaded or assembled. Otherwise the arguments are stored so that
     * onRequestPermissionsResult for code 9001 can call save again with them.
     */
    private fun save(
        project: VideoProject,
        exportFlow: Boolean = false,
        brandKitContext: BrandKitContext? = null,
        youTube: Boolean = false
    ) {
        // Paid elements that were not bought yet have to be handled in the editor first
        if (project.elements.any { it.paid && it.purchaseJson != null }) {
            open(project, modify = { it.putExtra("argExportFlow", exportFlow) })
        } else if (checkPermissions(9001, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            val activity = activity ?: return
            val host = VideoActionHost(brandKitContext)
            val format = host.targetFormat()
            val extension = host.extension(project)
            // A project counts as already assembled only when a saved file with the host's
            // extension exists and the host asks for no target format. Any format conversion
            // therefore forces a new assembly.
            val alreadyAssembled = project.isSaved(activity, extension) && format == null

            // For brand-kit or YouTube uploads, an existing file is sent directly and save
            // returns. If no file exists yet, the project is marked exported and falls through to
            // assembly with the same flags.
            if (brandKitContext != null || youTube) {
                if (alreadyAssembled) {
                    if (brandKitContext != null) {
                        val path = if (alreadyAssembled) project.toFile(activity, extension).path
                        else project.firstPart!!.path
                        // Uploads the existing file to the brand kit through VideoUploadService,
                        // in the project's own folder, with reuse in the editor turned off.
                        val intent = activity.intentFor<VideoUploadService>(
                            "item" to path,
                            "argBrandKitContext" to brandKitContext.ordinal,
                            "argUseInEditorAfterUploadToBrandKit" to false,
                            "argFolderId" to project.folderId
                        ).setData(null)
                        activity.startServiceCompat(intent)
                        return
                    }

                    // For YouTube with a ready file, save posts cmdPublishToYouTube carrying a
                    // local-url Media that points at the file, and some other event handler does
                    // the upload.
                    val media = Media(Media.typeLocalUrl)
                    project.markExported()
                    media.fileUrl = project.toFile(activity, extension).path
                    Event("cmdPublishToYouTube", media = media).post(0L)
                    return
                }
                project.markExported()
            }

            // The assembly service gets the whole project as JSON. It gets -1 when there is no
            // brand-kit context, and the folder id is always 0 on this path.
            val intent = activity.intentFor<VideoAssemblyService>(
                "argProject" to toJson(project),
                "argExportFlow" to exportFlow,
                "argFolderId" to 0L,
                "argBrandKitContext" to (brandKitContext?.ordinal ?: -1),
                "argUseInEditorAfterUploadToBrandKit" to false,
                "argYouTube" to youTube
            ).setData(null)
            activity.startServiceCompat(intent)
        } else {
            // pendingProjectForExportTitle must already point at this project, which showOptions
            // ensures, because the permission callback takes the project from there.
            pendingExportFlow = exportFlow
            pendingBrandKitContext = brandKitContext
            pendingYouTube = youTube
        }
    }

    override fun indexOfAd(item: Campaign): Int = item.adIndex ?: -1

    /**
     * Registers the recycler for the test key and clears the shared viewedPageOrders set, which
     * cmdOnTheFlyJpegIsNowThere fills again. It then gives the grid a 4dp inset on every side.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        projects.projectList.INSTANCE.set(recyclerView, screen.testKey)
        ProjectViewHolder.viewedPageOrders.clear()

        val padding = dp(4)
        recyclerView.setPadding(padding, padding, padding, padding)

        if (activity is DrawerActivity)
            // In a drawer activity the bottom padding grows by the navigation bar height, plus
            // 64dp when showsBottomNavigationSpace is true. For example, a 56dp bar with the extra
            // space gives 56 + 64 + 4 = 124dp.
            recyclerView.setPaddingBottom(
                dimen(R.dimen.bottom_navigation_height) + (if (showsBottomNavigationSpace()) dp(64) else 0) +
                    recyclerView.paddingBottom
            )
        // Bottom inset changes are passed to onBottomInsetChanged, which does nothing unless a
        // subclass overrides it.
        recyclerView.setOnApplyNavigationBarInset {
            onBottomInsetChanged(it)
        }

        // The layout manager is set up last, after all the padding is in place.
        setupLayoutManager()
    }

    open fun onBottomInsetChanged(bottom: Int) = Unit

    open fun isFabVisible() = true

    override fun showsOptionsMenu() = true

    override val isSearchEnabled get() = true

    /**
     * The position is an ad slot when the item there is a placeholder, whatever view type it was
     * given.
     */
    override fun isAdPosition(position: Int) = containsItemAny(items[position])

    open fun addAdItems(items: Collection<Campaign>) {
        addItems(addAdsToItems(items, false))
    }

    open fun addAdsToCollection(collection: Collection<Campaign>, refresh: Boolean): Collection<Campaign> =
        addAdsToItems(collection, refresh)

    fun Campaign.getAd(): Ad? = getAdItem(this)

    /**
     * Gives 0 for premium users who are not shown ads. Otherwise it is the stored row count
     * (default 5) times spanCount, so the interval counts items. For example, 5 rows across 2
     * columns puts an ad slot every 10 items.
     */
    val adRowInterval: Int
        get() = if (isPremium() && !showsAdsToPremium()) 0 else defaultPrefs().getInt("prefsKeyProjectsAdRowInterval", 5) * spanCount

    override fun getAdInterval() = adRowInterval

    val adItemCount: Int
        get() = spanCount

    override fun getAdPositions(): IntArray? = null

    /**
     * Uses the reverse condition: the stored row count (default 3) applies only to premium users
     * who are not shown ads, and is not multiplied by spanCount. Everyone else gets 0.
     * getFirstAdPosition returns this value.
     */
    val adRowIntervalForFree: Int
        get() = if (isPremium() && !showsAdsToPremium()) defaultPrefs().getInt("prefsKeyProjectsAdRowInterval", 3) else 0

    override fun getFirstAdPosition() = adRowIntervalForFree

    /**
     * Ads show when the user is not premium, or is premium but still shown ads, and the
     * preference, which defaults to true, has not turned them off.
     */
    val adsEnabled: Boolean
        get() = (!isPremium() || showsAdsToPremium()) && defaultPrefs().getBoolean("prefsKeyProjectsAdsEnabled", true)

    override fun shouldShowAds() = adsEnabled

    /**
     * View type 100 gets the removable ad holder. Types -1 and -2 go to the base class. Every
     * other type, the 0 and 1 that getItemViewType gives projects, gets a ProjectViewHolder.
     */
    override fun createDefaultViewHolder(view: View, viewType: Int): RecyclerViewHolder<Campaign> {
        return when {
            isAdViewType(viewType) -> RemovableAdViewHolder(this, view)
            viewType != -2 && viewType != -1 -> ProjectViewHolder(this, view)
            else -> super.createDefaultViewHolder(view, viewType)
        }
    }

    override fun getLayoutRes(viewType: Int): Int =
        when {
            isAdViewType(viewType) -> R.layout.item_our_ad_project
            // Video projects (type 1) use the video cell layout, and design projects (type 0) use
            // the standard one.
            viewType != -2 && viewType != -1 -> if (viewType == 1) R.layout.item_project_video else R.layout.item_project
            else -> {
                super.getLayoutRes(viewType)
                // Types -1 and -2 both get the pagination progress layout.
                R.layout.progress_pagination
            }
        }

    override fun getAdItem(item: Campaign): Ad? = item.ad

    /**
     * An ad placeholder is an empty Project that stores its slot position and ad, so indexOfAd and
     * getAdItem can find both again.
     */
    override fun createAdItem(position: Int, ad: Ad): Campaign = Project().also {
        it.adIndex = position
        it.ad = ad
    }

    /**
     * All current items except the ad placeholders, in display order.
     */
    open val unfilteredItems: List<Campaign> get() = items.filter { !containsItemAny(it) }

    /**
     * Type 1 means video, 100 means ad placeholder and 0 means design project. The video check
     * comes first; placeholders are Project objects, so they never match it.
     */
    override fun getItemViewType(position: Int) = if (items[position] is VideoProject) 1
    else if (containsItemAny(items[position])) 100
    else 0

    /** Whether [viewType] is the ad row type that getItemViewType gives ad slots. */
    fun isAdViewType(viewType: Int) = viewType == 100

    /** Shows the projects of the current key (a search, a folder): those cached for it, else those loaded for it. */
    override fun refreshItems() {
        val cached = loadCachedProjects()
        if (cached.isNotEmpty()) setItems(cached) else { clearItems(); reload() }
    }

    /** The list's cached projects: those the list reapplies, and those [updateOrInsertProject] may add. */
    override val itemsCopy: List<Campaign> get() = loadCachedProjects()

    /**
     * Looks in memory first (Cache.projectLists). If nothing is there, it reads the preference for
     * the key plus Cache.keySuffix(). The list moves into memory, and its pagination is restored,
     * only when valid pagination data is also stored. Without that data the list is still returned
     * but stays out of memory.
     */
    open fun loadCachedProjects(): List<Campaign> {
        val key = defaultCacheKey
        return Cache.projectLists[key] ?: try {
            val cachedProjects: MutableList<Campaign> =
                userPrefs().getObject("prefsKeyProjectsCacheFor_$key${Cache.keySuffix()}", object : TypeToken<List<Project>>() {}).toMutableList()

            if (cachedProjects.isNotEmpty()) {
                // A stored pagination of "{}" or one that fails to parse counts as absent. The
                // projects are still returned, but pagination is not restored.
                val pagination = try {
                    userPrefs().getString("prefsKeyProjectsPaginationDataFor$key${Cache.keySuffix()}", null)
                        ?.takeIf { it != "{}" }
                        ?.fromJson(object : TypeToken<ProjectsPagination>() {})
                } catch (t: Throwable) {
                    logThrowable(6, t)
                    null
                }

                // For example, 20 stored projects with pagination "{}" return those 20 projects,
                // but Cache.projectLists gets no entry and paginationFor(key) keeps its current
                // values.
                pagination?.let {
                    Cache.projectLists[key] = cachedProjects
                    paginationFor(key).apply {
                        currentPage = it.currentPage
                        nextPage = it.nextPage
                        nextPageUrl = it.nextPageUrl
                        total = it.total
                    }
                }
            }

            cachedProjects
        } catch (t: Throwable) {
            logError(t)
            // If the stored list is corrupt, only its preference entry is removed; the pagination
            // entry stays, and the caller gets an empty list.
            userPrefs().removeKey("prefsKeyProjectsCacheFor_$key${Cache.keySuffix()}")
            emptyList()
        }
    }

    /**
     * New projects are inserted and scrolled into view. Known projects replace the item equal to
     * them; if none matches, replaceItemWhere finds nothing and the project is not added.
     */
    open fun updateOrInsertProject(project: Campaign, isNew: Boolean) {
        if (isNew) {
            // New projects go below the leading ad row, if there is one
            val first = items.firstOrNull()
            // For example, with an ad placeholder at index 0 the new project goes to index 1, and
            // in a list without a leading ad it goes to index 0.
            val position = if (first == null || !containsItemAny(first)) 0 else 1
            add(position, project)
            scrollToPositionWithOffset2(position, null)
        } else {
            replaceItemWhere(project) { it == project }
        }
    }

    /**
     * Turns one server page into projects through createProject, which returns null to skip an
     * entry. On refresh every parsed project is kept. On a later page, projects already shown are
     * replaced where they stand and only the rest are kept for appending.
     */
    open fun insertProjects(refresh: Boolean, dataKey: String, data: JSONArray?) {
        if (data != null) {
            val projects = ArrayList<Campaign>()
            data.mapObjectsTo(projects) { joProject ->
                val project = createProject(dataKey, joProject)
                if (project != null) {
                    if (refresh) return@mapObjectsTo project
                    // For example, a page with A, which is already listed, and a new B replaces A
                    // in place and appends only B.
                    if (!replaceItemWhere(project) { it == project }) return@mapObjectsTo project
                }
                null
            }

            // A refresh clears dataKey's cache and fills it again. Only a response for this list's
            // current key replaces the shown items, so responses for other keys just fill the
            // cache.
            if (refresh) {
                clear(dataKey)
                cacheProjects(dataKey, projects.filterIsInstance<Project>().toMutableList())

                if (dataKey == defaultCacheKey)
                    setItems(projects)
            } else {
                // Later pages extend the memory list only if one exists for dataKey; otherwise
                // they are shown but not cached here.
                Cache.projectLists[dataKey]?.let {
                    it.addAll(projects)
                    cacheProjects(dataKey, it.filterIsInstance<Project>().toMutableList())
                }

                if (dataKey == defaultCacheKey)
                    addAdItems(projects)
            }
        }

        // The loading state ends even when data is null, but only the current key is marked
        // loaded.
        clearLoading()

        if (dataKey == defaultCacheKey)
            markLoaded()
    }

    /**
     * Template projects need restrictions, either cached by templateId or fetched once.
     * Non-template projects use an empty JSONObject and skip the request. Non-Project items go
     * straight to showOptions. In every fetch path the dialog opens only after verifyAccess allows
     * it, and a denial hides the progress indicator and shows an error.
     */
    override fun onOptions(project: Campaign) {
        if (project is Project) {
            val restrictions = if (project.isTemplateProject) restrictionsByProjectId[project.templateId] else JSONObject()

            if (restrictions == null) {
                setProgressVisibility(View.VISIBLE)

                // Fetches the current user's template permissions for the company and template. A
                // null result shows an error and caches nothing.
                FirestarterK(
                    activity,
                    "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(companyId(), project.templateId),
                    null, ServerUrls.INSTANCE.apiBaseUrl(), false, false, MethodType.GET, false, false, false, null
                ) { result ->
                    val joRestrictions = result.result
                    if (joRestrictions != null) {
                        // Restrictions are cached before the access check, so a later tap skips
                        // the request even if access was denied this time.
                        restrictionsByProjectId.put(project.templateId, joRestrictions)
                        activity?.verifyAccess { allowed ->
                            if (allowed) {
                                showOptions(project, joRestrictions)
                            } else {
                                setProgressVisibility(View.GONE)
                                showError()
                            }
                        }
                    } else {
                        setProgressVisibility(View.GONE)
                        showError()
                    }
                }
            } else {
                setProgressVisibility(View.VISIBLE)
                activity?.verifyAccess { allowed ->
                    if (allowed) {
                        showOptions(project, restrictions)
                    } else {
                        setProgressVisibility(View.GONE)
                        showError()
                    }
                }
            }
        } else
            showOptions(project, null)
    }

    /**
     * Returns the Throwable it caught, or null. Some company projects need a design fetch first:
     * those without print settings, when printing is possible, the print function is restricted
     * and approval is required. The fetch stores printSettings, using an empty JSONObject on
     * failure, and showOptions calls itself again. On that second call printSettings is not null,
     * so it goes on to the dialog.
     */
    fun showOptions(project: Campaign, restrictions: JSONObject?): Throwable? = try {
        if (project is Project && project.isCompanyProject && project.printSettings == null && canPrintFiles() &&
            isFunctionRestricted(restrictions, "function_print_file") && requiresApproval(restrictions)
        ) {
            FirestarterK(
                activity, String.format("brand/designs/%s", project.encodedId),
                null, ServerUrls.INSTANCE.apiBaseUrl(), false, false, MethodType.GET, false, false, false, null
            ) { result ->
                project.printSettings = result.result ?: JSONObject()
                showOptions(project, restrictions)
            }
        } else {
            setProgressVisibility(View.GONE)
            // This is the project that the next cmdExecuteAction acts on.
            pendingProjectForExportTitle = project

            if (project is Project) {
                toolbarActivity?.let { activity ->
                    val dialog = DialogScreen.PROJECT_OPTIONS.create()
                    dialog.addArguments("argProject" to toJson(project))
                    // The caller id is this fragment's hashCode, which cmdExecuteAction compares
                    // with event.number to accept only its own dialog results.
                    dialog.setCallerId(hashCode().toLong())
                    if (restrictions != null)
                        dialog.safeArguments.putString("argRestrictions", restrictions.toString())
                    activity.showDialog(dialog)
                }
            } else if (project is VideoProject) {
                toolbarActivity?.let { activity ->
                    val dialog = DialogScreen.VIDEO_OPTIONS.create()
                    dialog.addArguments("argProject" to toJson(project))
                    dialog.setCallerId(hashCode().toLong())
                    activity.showDialog(dialog)
                }
            }
        }
        null
    } catch (t: Throwable) {
        logThrowable(6, t)
        t
    }

    /**
     * Non-Project items are edited instead. A PDF stub is first fetched in full, saved, and passed
     * through this method again. Other projects open the viewer once withPdfPages has their pages,
     * with their cached restrictions or an empty object.
     */
    open fun cellViewPress(project: Campaign) {
        when {
            project !is Project -> cellEditPress(project)
            project.isPdfStub -> {
                setProgressVisibility(View.VISIBLE)
                fetchPdfProject(activity, project.encodedId) { pdf ->
                    setProgressVisibility(View.GONE)

                    if (pdf != null) {
                        activity.saveProject(pdf)
                        cellViewPress(pdf)
                    } else
                        showError()
                }
            }
            else -> project.withPdfPages {
                startActivity(
                    activity?.intentFor<ViewerActivity>(
                        "argProject" to toJson(project),
                        "argRestrictions" to (restrictionsByProjectId[project.templateId] ?: JSONObject()).toString()
                    )
                )
            }
        }
    }

    /**
     * Opens the page order screen only after verifyAccess allows it. It adds the restrictions and
     * the restricted template for the project's templateId when they are cached.
     */
    fun showPageOrder(project: Project) {
        setProgressVisibility(View.VISIBLE)
        activity?.verifyAccess { allowed ->
            setProgressVisibility(View.GONE)

            if (allowed) {
                val intent = activity?.intentFor<PageOrderActivity>("argProject" to toJson(project))
                val restrictions = restrictionsByProjectId[project.templateId]
                if (restrictions != null && intent != null)
                    intent.putExtra("argRestrictions", restrictions.toString())
                val restrictedTemplate = restrictedTemplatesByProjectId[project.templateId]
                if (restrictedTemplate != null && intent != null)
                    intent.putExtra("argRestrictedTemplate", toJson(restrictedTemplate))
                startActivity(intent)
            } else
                showError()
        }
    }

    open fun onItemDeleted(project: Campaign) {
        findItem { it == project }
    }

    /**
     * Tracks the flow under "feed" and opens ExportActivity with the flow's ordinal. It adds
     * cached restrictions for Project items.
     */
    fun exportProject(project: Campaign, flow: ExportFlow) {
        flow.track("feed")

        val intent = activity?.intentFor<ExportActivity>(
            "argExportFlow" to flow.ordinal,
            "argProject" to toJson(project),
            "text" to "feed"
        )

        if (project is Project)
            restrictionsByProjectId[project.templateId]?.let { restrictions ->
                intent?.putExtra("argRestrictions", restrictions.toString())
            }

        startActivity(intent)
    }

    /**
     * A refresh always asks for page 0; otherwise the stored next page is sent. For example, with
     * nextPage 3 the form has nextpage=3.
     */
    fun paginationForm(refresh: Boolean): FormBody.Builder =
        FormBody.Builder().add("nextpage", if (refresh) "0" else paginationOf(this).nextPage.toString())

    /**
     * For PDFs the page details are loaded through the visible cell's holder, and block runs with
     * the result. If the cell has no holder, for example because it is scrolled off screen, block
     * does not run. Other projects run block at once.
     */
    fun Project.withPdfPages(block: (Project) -> Unit) {
        if (isPdf) {
            findViewHolderFor(this)?.withProjectDetails(this, true, true) { (it as? Project)?.let(block) }
        } else
            block(this)
    }

    /**
     * For video with an add-URI argument: sticker mode opens the editor from the cell, and
     * otherwise the media is added as a part before the editor opens. For other videos the editor
     * opens from the cell. Design projects go on only when joinTeamIfNeeded returns false; PDFs
     * then open the PDF editor and others open the design editor with a cover transition.
     */
    open fun cellEditPress(project: Campaign) {
        if (project is VideoProject) {
            if (arguments?.containsKey("argAddUriToVideoProject") == true) {
                if (safeArguments.getBoolean("argAsSticker")) {
                    findViewHolderFor(project)?.let { holder ->
                        open(project, holder.itemView)
                    }
                } else {
                    // added may run before completion, which opens the editor only if at least one
                    // part was added; otherwise it shows an error.
                    var oneWasAdded = false
                    setProgressVisibility(View.VISIBLE)
                    val activity = activity ?: return
                    project.addMediaPart(
                        activity,
                        safeArguments.getString("argAddUriToVideoProject")!!,
                        safeArguments.getBoolean("argFromImage"),
                        safeArguments.getBoolean("argFromGif"),
                        added = { oneWasAdded = true },
                        completion = {
                            setProgressVisibility(View.GONE)

                            if (oneWasAdded)
                                open(project)
                            else
                                showError()
                        }
                    )
                }
                // The argument is removed right after addMediaPart has read it, so only the first
                // tap on a video project uses the pending URI.
                safeArguments.remove("argAddUriToVideoProject")
            } else {
                findViewHolderFor(project)?.let { holder ->
                    open(project, holder.itemView)
                }
            }
        } else if (project is Project && !joinTeamIfNeeded(activity)) {
            if (project.isPdf) {
                toolbarActivity?.openPdfEditor(project, "projects_screen", forceEditor = true)
            } else {
                findViewHolderFor(project)?.let { holder ->
                    val intent = activity?.intentFor<DesignEditorActivity>("argProject" to toJson(project))
                    val activity = activity ?: return
                    startActivity(
                        intent,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(activity, holder.cover, project.encodedId).toBundle()
                    )
                }
            }
        }
    }

    /**
     * Returns null unless the mapped adapter position is not negative and the view is available.
     * RecyclerView also gives no holder for cells that are not laid out, so callers then do
     * nothing.
     */
    fun findViewHolderFor(project: Campaign): ProjectViewHolder? {
        val position = toAdapterPosition(items.indexOf(project))

        return if (position >= 0 && isViewAvailable())
            recyclerView.findViewHolderForAdapterPosition(position) as? ProjectViewHolder
        else
            null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An ordinal of -1, or no argument, means no brand-kit context, and the folder id is read
        // only when a context exists.
        val brandKitContextOrdinal = arguments?.getInt("argBrandKitContext", -1) ?: -1
        if (brandKitContextOrdinal > -1) {
            brandKitContext = BrandKitContext.values()[brandKitContextOrdinal]
            folderId = requireArguments().getLong("argFolderId", 0L)
        }
        useInEditorAfterUpload = arguments?.getBoolean("argUseInEditorAfterUploadToBrandKit") == true
        uploadToYouTube = arguments?.getBoolean("argYouTube") == true
    }

    /**
     * isLoading is read before super.onResume can change it. If a load was running, the cached
     * projects are shown again, but only when the cache is not empty.
     */
    override fun onResume() {
        val wasLoading = isLoading

        super<PaginatedRecyclerScreenFragment>.onResume()

        if (wasLoading) {
            val cached = loadCachedProjects()

            if (cached.isNotEmpty())
                setItems(cached)
        }
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdAddVideoProject", "cmdDeleteVideoPart", "cmdUpdateVideoPart", "cmdUpdateVideoProject",
            "cmdChangeVideoOrder", "cmdAddVideoPart" -> {
                // If the options dialog's project is this video, it is swapped for the newer
                // object so later actions use the current parts.
                val project = event.data as VideoProject
                if ((pendingProjectForExportTitle as? VideoProject)?.id == project.id)
                    pendingProjectForExportTitle = project
                // isNew is true for every command in this group except cmdUpdateVideoProject,
                // which inserts only when event.flag is true and otherwise replaces.
                updateOrInsertProject(project, event.command != "cmdUpdateVideoProject" || event.flag == true)
            }
            "cmdDeleteProject" -> onItemDeleted(event.project!!)
            "cmdDeleteVideoProject" -> onItemDeleted(VideoProject(event.string))
            "cmdRestrictionsLoaded" -> {
                val restrictions = event.data as? JSONObject
                if (restrictions != null)
                    // Restrictions are stored under event.delay as the key.
                    restrictionsByProjectId.put(event.delay!!, restrictions)
            }
            "cmdRestrictedTemplateLoaded" -> {
                val restrictedTemplate = event.data as? RestrictedTemplate
                if (restrictedTemplate != null)
                    restrictedTemplatesByProjectId.put(restrictedTemplate.projectId, restrictedTemplate)
            }
            "cmdExecuteAction" -> if (event.number == hashCode()) {
                // event.data is either a VideoPart.Type from the add-part choice or an Action or
                // VideoAction from an options dialog; anything that is not a Type falls to the
                // else branch.
                when (event.data as? VideoPart.Type) {
                    VideoPart.Type.VIDEO -> startActivity(
                        activity?.intentFor<VideoPickerActivity>(
                            "argMediaPickingFlow" to MediaPickingFlow.VIDEO.name,
                            "argDisableOnlineOptions" to true,
                            "argOfferSeparateGifOption" to true
                        )
                    )
                    VideoPart.Type.IMAGE -> startActivity(
                        activity?.intentFor<PhotoPickerActivity>(
                            "argMediaPickingFlow" to MediaPickingFlow.IMAGE_FOR_VIDEO.name,
                            "argOfferSeparateGifOption" to true
                        )
                    )
                    // Creates an untitled 1920x1080 project in the first configured video format,
                    // adds one blank part, puts it at the top and opens it.
                    VideoPart.Type.BLANK -> {
                        val activity = activity ?: return
                        val project = VideoProject()
                        val title = localized(R.string.untitled)
                        val extension = AppConfig.videoFormats.values.first()
                        project.title = title
                        project.extension = extension
                        project.size = Size(1920, 1080)
                        // Find a title that has no saved file yet
                        var suffix = 1
                        while (project.toFile(activity, extension).exists()) {
                            project.title = "${title}_$suffix"
                            suffix++
                        }
                        project.addPart(VideoPart.Type.BLANK, -1)
                        updateOrInsertProject(project, true)
                        open(project)
                    }
                    else -> {
                        // Without a pending project there is nothing to act on.
                        val pending = pendingProjectForExportTitle ?: return

                        if (pending is Project) {
                            when (event.data as? Action) {
                                Action.IMPORT, Action.EDIT -> cellEditPress(pending)
                                Action.VIEW, Action.VIEW_ANNOTATE_SIGN -> cellViewPress(pending)
                                Action.DUPLICATE -> {
                                    val key = defaultCacheKey
                                    setProgressVisibility(View.VISIBLE)
                                    // The new design is based on the pending design, and its
                                    // folder is sent only when campaignId is not 0. The cache key
                                    // is taken before the request and passed to the result
                                    // handler.
                                    val params = JSONObject().put("based_on", pending.designId)
                                    if (pending.campaignId != 0L)
                                        params.put("folder", pending.campaignId)
                                    FirestarterK(
                                        activity?.applicationContext,
                                        "brand/companies/%s/designs".format(companyId()),
                                        jsonBody(params), ServerUrls.INSTANCE.apiBaseUrl(), false, false, MethodType.POST, false, false, false, null,
                                        callback = ProjectsDuplicateResultHandler(this, pending, key))
                                }
                                // Merging needs read and write storage. Without both, the project
                                // is stored with pendingDownload set, so the permission result
                                // opens the merge screen.
                                Action.MERGE -> pending.withPdfPages { project ->
                                    if (checkPermissions(
                                            9001,
                                            "android.permission.READ_EXTERNAL_STORAGE",
                                            "android.permission.WRITE_EXTERNAL_STORAGE"
                                        )
                                    ) {
                                        openPdfMerge(project)
                                    } else {
                                        pendingProjectForExportTitle = project
                                        pendingExportFormat = null
                                        pendingDownload = true
                                    }
                                }
                                Action.SPLIT -> pending.withPdfPages { project ->
                                    val format = ExportFormat.PDF
                                    // When startConverter returns false, the PDF format is stored
                                    // with pendingDownload false, so the permission result runs
                                    // the converter again.
                                    if (!startConverter(project, format, "feed")) {
                                        pendingProjectForExportTitle = project
                                        pendingExportFormat = format
                                        pendingDownload = false
                                    }
                                }
                                // Every page index is sent. For example, a 3-page project sends
                                // [0, 1, 2].
                                Action.ORDER_PRINT -> pending.withPdfPages { project ->
                                    startActivity(
                                        activity?.intentFor<OrderPrintActivity>(
                                            "argProject" to toJson(project),
                                            "argPrintPages" to project.pages.indices.toList().toIntArray()
                                        )
                                    )
                                }
                                Action.PRINT -> pending.withPdfPages {
                                    exportProject(it, ExportFlow.PRINT)
                                }
                                Action.DOWNLOAD -> pending.withPdfPages {
                                    exportProject(it, ExportFlow.DOWNLOAD)
                                }
                                Action.SHARE -> pending.withPdfPages {
                                    exportProject(it, ExportFlow.SHARE)
                                }
                                // PDFs open the raw-PDF dialog when shouldOfferRawPdf allows it;
                                // all other cases export through the share flow.
                                Action.EXPORT -> if (pending.isPdf && shouldOfferRawPdf()) {
                                    toolbarActivity?.let {
                                        val dialog = DialogScreen.EXPORT_RAW_PDF.create()
                                        dialog.setReferrer("feed")
                                        // A PDF imported here is exported from the file it was uploaded from.
                                        dialog.safeArguments.putJson("argProject", getImportedPdfName(pending.encodedId)?.let { Project.projectFromUrl(it) } ?: pending)
                                        it.showDialog(dialog)
                                    }
                                } else {
                                    pending.withPdfPages {
                                        exportProject(it, ExportFlow.SHARE)
                                    }
                                }
                                Action.CONVERT -> pending.withPdfPages { exportProject(it, ExportFlow.CONVERT) }
                                Action.TEAM_UP -> startActivity(
                                    activity?.intentFor<TeamActivity>("argProject" to toJson(pending))
                                )
                                Action.DELETE, Action.ARCHIVE -> pending.deleteOnServer(toolbarActivity!!)
                                Action.SETTINGS -> startActivity(
                                    activity?.intentFor<ProjectSettingsActivity>("argProject" to toJson(pending))
                                )
                                else -> {
                                }
                            }
                        } else if (pending is VideoProject) {
                            when (event.data as? VideoAction) {
                                // A plain save keeps the export flow off. The two asset uploads
                                // turn it on with the user or company context.
                                VideoAction.SAVE -> save(pending)
                                VideoAction.UPLOAD_TO_MY_ASSETS -> save(pending, true, BrandKitContext.USER_ASSETS)
                                VideoAction.UPLOAD_TO_WORKSPACE_ASSETS -> save(pending, true, BrandKitContext.COMPANY_ASSETS)
                                VideoAction.UPLOAD_TO_YOUTUBE -> {
                                    val app = App.YOUTUBE
                                    // If the YouTube app is not installed, the store page opens
                                    // and no save starts.
                                    if (!app.isInstalledFor(this)) {
                                        activity?.openStore(app.packageName)
                                        return
                                    }
                                    save(pending, true, youTube = true)
                                }
                                VideoAction.EDIT -> open(pending)
                                VideoAction.VIEW -> activity?.let {
                                    val activity = activity ?: return
                                    it.openFile(pending.toFile(activity, pending.extension), external = true)
                                }
                                VideoAction.SHARE -> {
                                    val activity = activity ?: return

                                    // An assembled file is shared directly through the
                                    // FileProvider authority packageName plus ".fileprovider".
                                    // Otherwise save assembles it first with the export flow
                                    // turned on.
                                    if (pending.isSaved(activity, pending.extension)) {
                                        val extension = pending.extension
                                        val intent = Intent("android.intent.action.SEND")
                                        // The MIME type comes from the project's extension,
                                        // falling back to the first configured video format when
                                        // it has none.
                                        intent.type = mimeTypeOf(extension ?: AppConfig.videoFormats.values.first())
                                        intent.flags = 1
                                        intent.putExtra(
                                            "android.intent.extra.STREAM",
                                            FileProvider.getUriForFile(
                                                activity,
                                                activity.packageName + ".fileprovider",
                                                pending.toFile(activity, extension)
                                            )
                                        )
                                        activity.startActivity(intent)
                                    } else {
                                        save(pending, true)
                                    }
                                }
                                VideoAction.DUPLICATE -> {
                                    val activity = toolbarActivity
                                    // A visible progress indicator means a duplication is already running
                                    if (activity != null && activity.progressVisibility == 0)
                                        return
                                    setProgressVisibility(View.VISIBLE)
                                    // The original's index is read before the background copy
                                    // starts, and the copy is added directly after it on the UI
                                    // thread.
                                    val position = items.indexOf(pending)
                                    runAsync {
                                        val duplicate = pending.duplicate()
                                        activity?.runOnUiThread {
                                            setProgressVisibility(View.GONE)
                                            add(position + 1, duplicate)
                                        }
                                    }
                                }
                                VideoAction.DELETE -> {
                                    val activity = activity ?: return
                                    pending.delete(activity)
                                }
                                else -> {
                                }
                            }
                        }
                    }
                }
            }
            "cmdOnTheFlyJpegIsNowThere" -> {
                // Matches the project by encodedId. When event.delay is set, the project must also
                // have a page with that id.
                val project = items.firstOrNull { item ->
                    item is Project && item.encodedId == event.string &&
                        (event.delay == null || item.pages.any { it.id == event.delay })
                }

                if (project != null) {
                    // A flag of false records the project in viewedPageOrders before its cell is
                    // redrawn.
                    if (event.flag == false)
                        ProjectViewHolder.viewedPageOrders.add((project as Project).encodedId)
                    notifyItemChanged(items.indexOf(project))
                }
            }
            "cmdUpdateProject" -> {
                val updatedProject = event.project!!
                (pendingProjectForExportTitle as? Project)?.let { project ->
                    if (project == updatedProject || project.isPdf && project.sourceId == event.string)
                        pendingProjectForExportTitle = updatedProject
                }
                updateOrInsertProject(updatedProject, event.flag == true)
            }
            else -> {
                // Any other command goes to the shared handler first and then to the ad list's
                // default handling.
                toolbarActivity?.let { handleEvent(it, event) }
                super<OurAdList>.onEventMainThread(event)
            }
        }
    }

    /**
     * Folders are loaded before the network refresh unless Cache.scheduledPosts is already set.
     */
    override fun refreshFromNetwork() {
        if (Cache.scheduledPosts != null)
            super.refreshFromNetwork()
        else
            activity?.loadFolders { super.refreshFromNetwork() }
    }

    open fun showsBottomNavigationSpace() = false

    open fun parentFolderId(): Long = 0L

    override fun interceptClick(position: Int, item: Campaign) = false

    override fun onOpen(item: Campaign) = onItemClick(item)

    open fun onItemClick(item: Campaign) = cellEditPress(item)

    override fun onPurchaseRequired(item: Campaign) = showUpgradePrompt("projects_screen")

    /**
     * Non-Project items are edited and PDFs are viewed. Other projects open the page order screen,
     * at once if the cache is ready and otherwise once it becomes ready.
     */
    override fun toggleSelection(project: Campaign) {
        when {
            project !is Project -> cellEditPress(project)
            project.isPdf -> cellViewPress(project)
            Cache.isReady() -> showPageOrder(project)
            else -> whenCacheReady { showPageOrder(project) }
        }
    }

    open fun openPdfMerge(project: Project) {
        toolbarActivity?.let { activity ->
            val fragment = Screen.USER_PDFS.create()
            // The user PDFs screen opens with this project and starts a merge, replacing the
            // container and sliding in from the right.
            fragment.addArguments("argProject" to toJson(project), "argInitiateMerge" to true)
            activity.replaceScreen(fragment, R.id.container, Transition.RIGHT, true)
        }
    }

    /**
     * Set by showOptions and by the MERGE and SPLIT branches. It is cleared after each permission
     * result for code 9001, so a new action must go through the options dialog again.
     */
    var pendingProjectForExportTitle: Campaign? = null
    var pendingExportFormat: ExportFormat? = null
    var pendingDownload = false

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only code 9001 is handled here. A denial shows a toast for a Project or for a
        // VideoProject. Otherwise a Project opens the merge screen when pendingDownload is set, or
        // runs the stored converter format, and a VideoProject repeats save with the stored flags.
        if (requestCode == 9001) {
            val pending = pendingProjectForExportTitle
            val project = pending as? Project

            if (project != null) {
                if (permissionsDenied(grantResults))
                    activity?.toast(localizedFormat(R.string.s_need_access_to_your_downloads_folder_to_save_your_file, AppConfig.appName))
                else if (pendingDownload)
                    openPdfMerge(project)
                else
                    pendingExportFormat?.let { exportFormat ->
                        startConverter(project, exportFormat, "feed")
                    }
            } else {
                val videoProject = pending as? VideoProject

                if (videoProject != null && permissionsDenied(grantResults))
                    toastResource(R.string.please_accept_all_the_requested_permissions_to_continue)
                else if (videoProject != null)
                    save(videoProject, pendingExportFlow, pendingBrandKitContext, pendingYouTube)
            }

            // All three pending fields are reset in every case, so a later permission result does
            // not repeat the same action.
            pendingProjectForExportTitle = null
            pendingExportFormat = null
            pendingDownload = false
        }
    }

    /**
     * These three hold save's arguments while permission is missing; only the 9001 replay reads
     * them.
     */
    private var pendingExportFlow = false

    private var pendingBrandKitContext: BrandKitContext? = null

    private var pendingYouTube = false

    /**
     * Set in onCreate from argBrandKitContext; when it is not null, open and save switch to
     * brand-kit extras.
     */
    private var brandKitContext: BrandKitContext? = null

    /**
     * Read from argFolderId only when a brand-kit context is given, and passed to the editor with
     * it.
     */
    internal open var folderId = 0L

    private var useInEditorAfterUpload = false

    private var uploadToYouTube = false

    /**
     * Filled by onOptions under the project's templateId and by cmdRestrictionsLoaded under
     * event.delay. It is read by templateId in showPageOrder, cellViewPress and exportProject.
     */
    private val restrictionsByProjectId = LongSparseArray<JSONObject>()

    /**
     * Filled from cmdRestrictedTemplateLoaded under the template's projectId, and read by
     * showPageOrder.
     */
    private val restrictedTemplatesByProjectId = LongSparseArray<RestrictedTemplate>()

    /**
     * Subclasses turn one server object for dataKey into a project; returning null leaves that
     * entry out of the page.
     */
    abstract fun createProject(dataKey: String, joProject: JSONObject): Project?

    class RemovableAdViewHolder(list: OurAdList<Campaign>, view: View) : OurAdList.AdViewHolder<Campaign>(list, view) {

        companion object {
            const val viewType = 0
        }

        private val removeContainer: View = view.findViewById(R.id.flRemove)

        init {
            // The remove button drops this ad through the base holder's removeAd.
            view.findViewById<View>(R.id.bRemove).setOnClickListener { removeAd() }
        }

        override fun bindItem(position: Int, item: Campaign) {
            super.bindItem(position, item)
            // For "upgrade" ads the remove container is hidden, so those ads cannot be dismissed
            // from the cell.
            removeContainer.visibility = if (ad?.type == "upgrade") View.GONE else View.VISIBLE
        }
    }
}
