/*
 * Shows a list of projects: server designs fetched page by page, PDF projects whose URLs are kept
 * in user prefs, and, in the standard flow, locally stored video projects. The list can be browsed
 * by folder, searched, and, in the schedule flow, used to pick a project and page to schedule.
 * fetchItems first loads any missing PDF prerequisites (cache, company data, user details), then
 * requests one page and hands it to insertProjects; setItems puts matching video projects in front
 * and toggles the empty view and the FAB events. The current folder is the top of folderStack,
 * which drives folderId, defaultCacheKey and the request path, and is shared through
 * Cache.folderStacks. Most user actions travel as Events handled in onEventMainThread; many carry
 * the sender's hashCode() so that only the fragment that started an action reacts to it.
 */
package com.dorderio.app.fragments

import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.isOffline
import com.dorderio.app.utilities.importPdfFromUri
import android.net.Uri
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.util.FragmentArgs
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.FormatSelectionActivity
import com.dorderio.app.activity.main.ProjectViewHolder
import com.dorderio.app.activity.main.Projects
import com.dorderio.app.model.Cache
import com.dorderio.app.model.cacheResult
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Media
import com.dorderio.app.model.Project
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.model.getRecyclerPagination
import com.dorderio.core.util.anyDenied
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.widget.Action
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.textInputDialog
import com.dorderio.core.util.toJson
import com.dorderio.core.util.checkPermissions
import com.dorderio.core.util.toastResource
import com.dorderio.core.util.toastMessage
import com.dorderio.core.util.lacksPermission
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.onesignal.OneSignal
import app.core.Prefs
import app.display.ResourceHelper
import com.dorderio.core.base.ScreenKeys
import app.dialogs.Hosts as ServerUrls
import com.dorderio.app.model.Events
import app.core.FragmentUtils
import com.dorderio.core.util.Helpers
import app.core.Searchable
import com.dorderio.core.util.LayoutHelpers
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import app.model.BrandKitItem
import com.dorderio.app.model.FileResult
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.model.ProjectItem
import org.jetbrains.anko.intentFor
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.LocalDate
import java.io.File
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Stack

/**
 * Open so subclasses can override getUserId and canUsePdfProjects; isOwnProjects treats any
 * FriendProjects instance as someone else's list. Many members compare getUserId() with the
 * signed-in user id, and folders, cached folder stacks, local PDFs and the "has created" flag
 * apply only when the two match.
 */
open class UserProjects : Projects(), Searchable, ActionMode.Callback {
    companion object {
        const val DEFAULT_FLAGS2 = 0
    }


    //region Properties
    override val screen: Screen = Screen.USER_PROJECTS
    /**
     * When this is false (schedule flow), unfilteredItems and setItems leave out
     * VideoProject.videoProjects, so only server and PDF projects can be picked.
     */
    open fun isStandardFlow() = !scheduleFlow

    override val queryTime: Long
        get() = 200L

    val showScrollContainerPlaceholder = false

    var userIdCache = ""
    /**
     * Reads the signed-in user's id once and keeps it in userIdCache; later calls return the kept
     * value. An override that returns another id turns this into a view of that user's projects.
     */
    open fun getUserId(): String {
        if (userIdCache.isEmpty())
            userIdCache = com.dorderio.app.utilities.getUserId()

        return userIdCache
    }

    /**
     * Backed by searchQuery, so setting it also changes defaultCacheKey, footerCount,
     * emptyMessageRes and the request path used by fetchItems.
     */
    override var query: String
        get() = searchQuery
        set(value) {
            searchQuery = value
        }

    /**
     * Set only in fetchItems callbacks after the matching load succeeds and never cleared, so
     * needsPdfDependencies, needsCompanyData and needsUserDetails stop asking for a load that has
     * already worked. A failed load leaves its flag false and is tried again on the next fetch.
     */
    var initialDataLoaded = false
    var companyDataLoaded = false
    var userDetailsLoaded = false

    /**
     * Read from the "argScheduleFlow" argument in onCreate. When true, item clicks schedule the
     * project instead of opening it, and the FAB and bottom navigation space stay off.
     */
    var scheduleFlow = false
    /**
     * The project chosen in schedule(). cmdPagesSelected and cmdScheduleProject act only when
     * their event matches this project's encodedId.
     */
    var scheduleProject: Project? = null
    /**
     * Comes from the "argDateTime" argument and travels with cmdScheduleProject. cmdExecuteAction
     * clears it, so a schedule started from a project's action menu carries no preset date.
     */
    var scheduleDateTime: LocalDate? = null
    /**
     * Set when PDF storage permission is granted while the host activity isn't running; onResume
     * then opens the picker and clears the flag.
     */
    var retryFilePicker = false
    /**
     * Set to true when permission request 9006 has a denied entry. While it is true, setItems
     * leaves out video projects that need storage access and does not call checkPermissions again.
     * onResume sets it back to false once both storage permissions are held.
     */
    var galleryAccessGranted = false

    /** While set, events go straight to super. */
    var eventsSuspended = false

    /** Permissions of company templates by template id, fetched once per template. */
    val templatePermissions = HashMap<Long, JSONObject>()

    val haveProjects get() = items.isNotEmpty()

    /**
     * Filled on demand by pdfProjects. It is kept across calls, so onRefresh must clear it for
     * changes in prefs to show up.
     */
    val cachedPdfProjects: MutableList<Project> = ArrayList()

    open fun canUsePdfProjects(): Boolean = false

    /**
     * When canUsePdfProjects() is false, each read returns a new empty list, so adds and removes
     * on it have no effect. Otherwise an empty cache is rebuilt from the "prefsKeyPdfUrls" list in
     * stored order: stored ["a","b"] becomes two Projects, a then b. If the stored list is empty,
     * the prefs are read again on every access.
     */
    val pdfProjects: MutableList<Project>
        get() {
            return if (!canUsePdfProjects()) {
                ArrayList()
            } else {
                if (cachedPdfProjects.isEmpty())
                    Prefs.getList(com.dorderio.app.utilities.userPrefs, "prefsKeyPdfUrls", object : TypeToken<List<String>>() {}).forEach {
                        cachedPdfProjects.add(Project.projectFromUrl(it))
                    }

                cachedPdfProjects
            }
        }

    /**
     * Stays 0, and so disables the empty-state row, until the current defaultCacheKey has any
     * entry in Cache.projectsByKey. For the own user with no search, only a cached but empty
     * folder list for the current folder gives this_folder_is_empty. Any search, or another user's
     * list, gives no_results whatever the cached entry holds.
     */
    override val emptyMessageRes: Int
        get() {
            var res = 0

            if (Cache.projectsByKey.containsKey(defaultCacheKey)) {
                if (searchQuery.isEmpty() && getUserId() == com.dorderio.app.utilities.getUserId()) {
                    // Built to match the key of the folder list for the same team. For example,
                    // team 3 in folder 7 gives "Folder_<folders key>_3_7", and team 3 at the root
                    // gives "<folders key>_3".
                    val foldersKey = if (folderId > 0L)
                        "Folder_${ScreenKeys.key(Screen.PROJECT_FOLDERS)}_${com.dorderio.app.utilities.getTeamId()}_$folderId"
                    else
                        ScreenKeys.key(Screen.PROJECT_FOLDERS) + "_" + com.dorderio.app.utilities.getTeamId()
                    val folders = Cache.foldersByKey[foldersKey]

                    if (folders != null && folders.isEmpty())
                        res = R.string.this_folder_is_empty
                } else {
                    res = R.string.no_results
                }
            }

            return res
        }

    /** The empty list shows its row when there is a message for it (no results of a search, an empty folder). */
    override val isEmptyStateEnabled get() = emptyMessageRes != 0

    /**
     * Video projects are added after the server items here, while setItems puts them first. The
     * fragment's own filtering therefore also sees them in the standard flow.
     */
    override val unfilteredItems: List<ProjectItem>
        get() = if (isStandardFlow()) (super.unfilteredItems + VideoProject.videoProjects).toMutableList() else super.unfilteredItems

    var searchQuery = ""
    /**
     * The top of the stack is the open folder and an empty stack means the root. For the own user,
     * the same instance is stored in Cache.folderStacks in onCreate and assigned to
     * NavigationItem.stack in onVisible, so pushes and pops are seen there too.
     */
    val folderStack = Stack<ProjectFolder>()

    /**
     * The getter always derives the id from folderStack. The setter only forwards to super, so
     * setting it does not change what this getter returns.
     */
    override var folderId: Long
        get() = if (folderStack.empty()) 0L else folderStack.peek().id
        set(value) { super.folderId = value }

    /**
     * A search takes priority over the folder. For example, the search "cat" gives
     * "Search_<screenKey>_cat" even inside folder 7, folder 7 with no search gives
     * "Folder_<screenKey>_7", and the root gives screenKey itself.
     */
    override val defaultCacheKey: String
        get() =
            when {
                searchQuery.isNotEmpty() -> "Search_${screenKey}_$searchQuery"
                folderId != 0L -> "Folder_${screenKey}_$folderId"
                else -> screenKey
            }
    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restores the search text before defaultCacheKey or any request can read searchQuery.
        restoreQuery(savedInstanceState, arguments)

        scheduleFlow = arguments?.getBoolean("argScheduleFlow") == true
        // The safe cast yields null when the argument is missing or not a LocalDate.
        scheduleDateTime = arguments?.getSerializable("argDateTime") as? LocalDate

        // Only the own user's list reuses and shares its folder path. The cached stack's contents
        // are copied in, and then this instance replaces it in the cache, so the next instance of
        // the screen opens in the same folder.
        if (getUserId() == com.dorderio.app.utilities.getUserId()) {
            Cache.folderStacks[screen.toString()]?.let { cached ->
                folderStack.addAll(cached) // Picks up where we left off
            }

            Cache.folderStacks[screen.toString()] = folderStack
        }
    }

    override fun onResume() {
        // galleryAccessGranted is cleared once both storage permissions are present, so setItems
        // can include local video projects again.
        if (galleryAccessGranted && !requireContext().lacksPermission("android.permission.READ_EXTERNAL_STORAGE")
            && !requireContext().lacksPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
            galleryAccessGranted = false

        super.onResume()

        // Finishes a PDF pick that onRequestPermissionsResult had to defer because the activity
        // wasn't running.
        if (retryFilePicker)
            pickPdfFile()

        retryFilePicker = false

        // Repeats the visible-state setup on each resume: FAB state, an empty title in drawer
        // hosts, and the bottom navigation in MainActivity.
        if (isVisibleToUser) {
            onVisible()

            if (activity is DrawerActivity)
                activity?.title = ""

            activity?.let {
                (it as? com.dorderio.app.activity.main.MainActivity)?.showBottomNavigation()
            }
        }
    }

    override fun onViewCreated(arguments: Bundle?) {
        super.onViewCreated(arguments)

        val createButton = view?.findViewById<View>(R.id.bCreate)
        projects.button.start.INSTANCE.set(createButton)

        // Reserves the bottom navigation height below the empty view when projects exist and the
        // device is online, when the flavor's drawer item is disabled, or when bottom navigation
        // is in use. Otherwise it reserves half the app bar height, or 0 when there is no app bar.
        view?.findViewById<View>(R.id.llEmpty)?.let { llEmpty ->
            LayoutHelpers.setBottomSpace(
                llEmpty,
                if (haveProjects && !isOffline(activity)
                    || !(if (com.dorderio.app.utilities.isPdfFlavor()) DrawerItem.PDFS else if (com.dorderio.app.utilities.isVideoFlavor()) DrawerItem.VIDEOS else DrawerItem.PROJECTS).isEnabled
                    || com.dorderio.app.utilities.usesBottomNavigation)
                    ResourceHelper.dimen(R.dimen.bottom_navigation_height)
                else
                    (toolbarActivity?.appBarLayout?.height ?: 0) / 2
            )
            ResourceHelper.applyWindowInsetPadding(llEmpty)
        }

        // The click is routed through an event tagged with this fragment's hash, and the
        // cmdShowCreateFlows branch runs ViewClickDispatcher only for that hash.
        if ((screen == Screen.USER_PROJECTS || screen == Screen.USER_PDFS) && createButton != null)
            createButton.setOnClickListener {
                Event("cmdShowCreateFlows", hashCode()).post(0L)
            }

        // A footer exists only when the folders row is shown (see footerCount), so items can be
        // dragged onto folders only then.
        if (footerCount > 0) {
            folderDragListener = FolderDropAndScrollOnDragListener(this)
            recyclerView.setOnDragListener(folderDragListener)
        }

        if (scheduleFlow) {
            FragmentUtils.toolbarActivity(this)?.setTitle(ResourceHelper.string(R.string.select_a_project_you_want_to_post))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // In the schedule flow, a result for request 6003 hides the progress, and RESULT_OK also
        // closes the host activity.
        if (scheduleFlow && requestCode == 6003) {
            FragmentUtils.hideProgress(this)

            if (resultCode == Activity.RESULT_OK)
                activity?.finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 9006 matches the check made in setItems for local video parts. A denial sets
        // galleryAccessGranted and explains the need. A full grant reloads so the videos appear.
        // An empty result array, as on a cancelled request, does nothing.
        if (requestCode == 9006) {
            if (grantResults.anyDenied()) {
                galleryAccessGranted = true

                toastMessage(
                    ResourceHelper.formatString(R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos, AppConfig.appName())
                )
            } else if (grantResults.isNotEmpty()) {
                reload()
            }
        } else if (requestCode == 5002 && screen == Screen.USER_PDFS) {
            if (grantResults.anyDenied()) {
                toastResource(R.string.request_cancelled)
            } else if (FragmentUtils.toolbarActivity(this)?.isRunning == true) {
                pickPdfFile()
            } else {
                retryFilePicker = true
            }
        }
    }

    override fun onStop() {
        // Ends any open action mode before the fragment stops; onDestroyActionMode then hides it
        // in the activity.
        actionMode?.finish()

        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveQuery(outState)
    }

    override fun onRefresh() {
        actionMode?.finish()

        // Empties the cached PDF list so the next read rebuilds it from prefs.
        pdfProjects.clear()
        // Rebuilds the PDF list from the stored URLs
        pdfProjects

        // The folders row exists only when footerCount is 1, so folders are refreshed only then.
        if (footerCount > 0)
            Event("cmdRefreshProjectFolders").post(0L)

        super.onRefresh()
    }

    override fun handleBack(): Boolean {
        // Back leaves the open folder before it can leave the screen, but only when no child
        // fragment is stacked. The event is tagged with this hash so this instance also updates
        // the folders view.
        if (childFragmentManager.backStackEntryCount == 0 && !folderStack.empty()) {
            Event("cmdShowParentProjectFolder", hashCode()).post(0L)
            return true
        }

        return super.handleBack()
    }

    override fun onEventMainThread(event: Event) {
        // While events are suspended, every command skips the handling below, including the folder
        // and schedule commands.
        if (eventsSuspended) {
            super.onEventMainThread(event)
            return
        }

        when (event.command) {
            "cmdShowParentProjectFolder" -> {
                // Moves up one folder. pop() throws if the stack is already empty, which
                // handleBack avoids by posting this only for a non-empty stack.
                folderStack.pop()
                reload()
                refreshItems()

                // Signal the parent to go back as well
                if (event.number == hashCode()) {
                    val parentName = if (!folderStack.empty()) folderStack.peek().name else null
                    Event("cmdShowProjectFolders", parentName ?: "", delay = folderId).post(0L)
                }
            }

            "cmdLoadedProjectFolders" -> {
                // Reloads an empty own list once the folders row has loaded, so the empty state
                // can be worked out again with folder data present.
                if (event.number == hashCode() && isSignInFlowStarted && isEmpty && footerCount > 0)
                    reload()
            }

            "cmdPdfImportSuccess" -> {
                val result = event.data as? FileResult

                // A successful import drops the old row with the same encodedId, unless the action
                // only replaced missing fonts. A non-null action also refetches from the server.
                // The event is passed to super in every case.
                if (result != null && result.event == "cmdPdfImportSuccess" && result.action != FileAction.REPLACE_MISSING_FONTS) {
                    removeAll { it is Project && it.encodedId == result.uri }

                    if (result.action != null)
                        refreshFromNetwork()
                }

                super.onEventMainThread(event)
            }

            "cmdFabPressed" -> {
                // Only the visible instance acts, so a hidden screen doesn't open the create flow.
                if (isVisibleToUser)
                    view?.findViewById<View>(R.id.bCreate)?.callOnClick()
            }

            // A PDF picked with Import and edit is imported as from the Import PDF screen
            "cmdFileSelected" -> if (event.number == hashCode()) toolbarActivity?.importPdfFromUri(event.data as Uri)

            "cmdShowCreateFlows" -> {
                // Only the instance that posted cmdShowCreateFlows opens its create menu.
                if (event.number == hashCode())
                    ViewClickDispatcher(this, 5).onClick(view)
            }

            "cmdPdfConvertSuccess" -> {
                val result = event.data as? FileResult

                // findProjectByUrl scrolls to the converted project, or inserts it when it is a
                // PDF that is not yet listed.
                if (result != null && !result.handled)
                    findProjectByUrl(result.uri)

                super.onEventMainThread(event)
            }

            "cmdExecuteAction" -> {
                // Actions are handled only by the fragment whose hash they carry.
                if (event.number == hashCode()) {
                    scheduleDateTime = null
                    val data = event.data

                    // A Schedule action with a pending project schedules it when scheduling is
                    // enabled and otherwise opens the upgrade path. Either way it returns without
                    // reaching super.
                    if ((data as? Action) == Action.SCHEDULE && pendingProjectForExportTitle != null) {
                        if (com.dorderio.app.utilities.scheduleEnabled) {
                            schedule(pendingProjectForExportTitle as Project)
                            return
                        }

                        com.dorderio.app.utilities.upgrade(activity, "Unlock scheduler from projects")
                        return
                    }

                    when (data as? CreateFlow) {
                        // Social formats are offered in px only, while print formats are offered
                        // in cm, mm and in.
                        CreateFlow.SOCIAL ->
                            startActivity(activity?.intentFor<FormatSelectionActivity>("UNITS" to arrayOf("px")))

                        CreateFlow.PRINT ->
                            startActivity(activity?.intentFor<FormatSelectionActivity>("UNITS" to arrayOf("cm", "mm", "in")))

                        CreateFlow.VIDEO -> {
                            FragmentUtils.toolbarActivity(this)?.let { toolbarActivity ->
                                val dialog = DialogScreen.VIDEO_PART_OPTIONS.create()
                                // The caller id lets the video options dialog send its choice back
                                // to this instance.
                                FragmentUtils.setCallerId(dialog, hashCode().toLong())
                                toolbarActivity.showDialog(dialog, false)
                            }
                        }

                        CreateFlow.ADD_PDF -> {
                            // A PDF editor picks a file directly (see pickPdfFile); other editions
                            // open the PDF import options screen.
                            if (com.dorderio.app.utilities.isPdfEditor) {
                                pickPdfFile()
                            } else {
                                Events.publish("cmdShowPdfImportOptions", 0L)
                            }
                        }

                        CreateFlow.CONVERT ->
                            Events.publish("cmdShowConvertScreen", 0L)

                        CreateFlow.ADD_FOLDER -> {
                            // The folder id and cache key are read before the dialog opens, so the
                            // new folder goes where the user was when they asked for it.
                            val parentFolderId = folderId
                            val cacheKey = defaultCacheKey
                            textInputDialog(R.string.add_new_folder, R.string.name, inputType = 8192) { name ->
                                ProjectFolders.createFolder(name, this, parentFolderId, cacheKey)
                            }
                        }

                        else ->
                            super.onEventMainThread(event)
                    }
                }
            }

            "cmdBrandKitElementSelected" -> {
                // Brand kit picks matter here only for the video flows; IMAGE_FOR_VIDEO makes the
                // picked item the source image of a new video project.
                if (event.flow != MediaPickingFlow.VIDEO && event.flow != MediaPickingFlow.IMAGE_FOR_VIDEO)
                    return

                val media = (event.data as? BrandKitItem)?.toMedia()

                if (media != null && media.url != null)
                    onMediaSelected(media, event.flow == MediaPickingFlow.IMAGE_FOR_VIDEO)
            }

            "cmdUpdateProjects" -> {
                // The sender has already updated its own list, so only other instances reload.
                if (event.number != hashCode())
                    reload()
            }

            "cmdUpdateParentIdOfElement" -> {
                // Handles a project dropped onto a folder. Nothing happens if the item is no
                // longer listed or the fragment is detached.
                val item = event.data as? ProjectItem

                if (item != null && items.contains(item) && FragmentUtils.isAttached(this)) {
                    Analytics.logEvent("Drop project")
                    // With no target folder in event.extra, the item moves to the parent folder. A
                    // stack [A(1), B(2)] gives index 0, which is A and id 1, while a one-deep
                    // stack gives index -1, which is null and the root id 0.
                    val newFolder = event.extra as? ProjectFolder ?: folderStack.getOrNull(folderStack.size - 2)
                    val newFolderId = newFolder?.id ?: 0L

                    // Server projects are moved with a PATCH and the local list changes only after
                    // it succeeds. PDFs and video projects are moved locally below.
                    if (item is Project && !item.isPdf) {
                        setProgressVisibility(View.VISIBLE)
                        val parentCacheKey = defaultCacheKey
                        val teamId = com.dorderio.app.utilities.getTeamId()
                        // Matches the key of the target folder's list as defaultCacheKey builds it
                        // on the projects screen. Team 3, user 42 and folder 5 give "Folder_<super
                        // key>_42_3_5", and the root gives "<super key>_42_3".
                        val childCacheKey = if (newFolderId != 0L)
                            "Folder_" + super.defaultCacheKey + "_" + getUserId() + "_" + teamId + "_" + newFolderId
                        else
                            super.defaultCacheKey + "_" + getUserId() + "_" + teamId
                        val path = "brand/companies/%1\$s/designs/%2\$s".format(teamId, item.projectId.toString())
                        val body = JSONObject()

                        // A move to the root sends an explicit JSON null rather than leaving the
                        // field out.
                        if (newFolderId != 0L)
                            body.put("folder", newFolderId)
                        else
                            body.put("folder", JSONObject.NULL)

                        FirestarterK<JSONObject>(
                            activity, path, com.dorderio.app.utilities.jsonToRequestBody(body), ServerUrls.baseUrl(), method = MethodType.PATCH
                        ) { response ->
                            setProgressVisibility(View.GONE)

                            if (response.result != null) {
                                // Both cached lists are dropped so that neither folder shows stale
                                // contents when it is opened next.
                                Cache.projectsByKey.remove(parentCacheKey)
                                Cache.projectsByKey.remove(childCacheKey)
                                remove(items.indexOf(item))
                                toastResource(R.string.finished)
                                Event("cmdUpdateProjects", hashCode()).post(0L)
                            } else {
                                com.dorderio.app.utilities.showError(this)
                            }
                        }
                        return
                    }

                    // Local items store their folder in campaignId. A video project saves itself,
                    // and a PDF project's folder is written to prefs.
                    item.campaignId = newFolderId

                    (item as? VideoProject)?.save(true) ?: run {
                        if (item is Project) {
                            item.campaignId = newFolderId
                            pdfProjects.remove(item)
                            val userPrefs = com.dorderio.app.utilities.userPrefs
                            // The URL is moved to the front of the stored list, and the folder id
                            // is stored under the PDF's path. Both go in one commit, so the
                            // rebuilt pdfProjects list and the item's folder change together.
                            val urls = Prefs.getList(userPrefs, "prefsKeyPdfUrls", object : TypeToken<List<String>>() {}).toMutableList()
                            urls.remove(item.encodedId)
                            urls.add(0, item.encodedId)
                            val editor = Prefs.getEditor(userPrefs).putLong("prefsKeyPdfFolderIdForPath_" + item.path, newFolderId)
                            Prefs.putList(editor, "prefsKeyPdfUrls", urls).commit()
                        }
                    }

                    // The moved item no longer belongs to the open folder, so its row is removed
                    // and other instances are told to reload.
                    remove(items.indexOf(item))
                    toastResource(R.string.finished)
                    val hashCode = hashCode()
                    Event("cmdUpdateProjects", hashCode).post(0L)
                }
            }

            "cmdProjectFoldersEmptyChanged" -> {
                // Reloads so the empty state reflects whether the folders row is now empty.
                if (event.number == hashCode() && isSignInFlowStarted)
                    reload()
            }

            "cmdProjectFolderSelected" -> {
                // Enters the selected folder. The cast throws if the event data is not a
                // ProjectFolder.
                folderStack.push(event.data as ProjectFolder)
                reload()
                refreshItems()
            }

            "cmdNotifyProjectsChanged" ->
                notifyDataChanged()

            "cmdRefreshProjects" -> {
                // The command is ignored when pagination is off, for example in the video flavor.
                if (isPaginationEnabled)
                    refreshFromNetwork()
            }

            "cmdMediaSelected" -> {
                if (event.flow != MediaPickingFlow.VIDEO && event.flow != MediaPickingFlow.IMAGE_FOR_VIDEO)
                    return

                // Same flow filter as brand kit picks. The !! throws if the event carries no
                // media.
                onMediaSelected(event.media!!, event.flow == MediaPickingFlow.IMAGE_FOR_VIDEO)
            }

            "cmdPagesSelected" -> {
                // The string must equal encodedId plus hash, which is the "item" argument
                // schedule() gives the pages picker. Only the first selected page is scheduled.
                if (event.string == "${scheduleProject?.encodedId}${hashCode()}") {
                    val pageIndex = (event.data as IntArray).first()
                    schedule(scheduleProject!!, pageIndex)
                }
            }

            "cmdScheduleProject" -> scheduleProject?.takeIf { it.encodedId == event.string }?.let {
                UserProjectsScheduleLauncher(this, it, event.number).invoke()
            }

            else ->
                super.onEventMainThread(event)
        }
    }

    //region Action bar
    var actionMode: ActionMode? = null

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        // Returning false from onCreateActionMode aborts the mode on Android, so these callbacks
        // create no action menu of their own.
        return false
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return false
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        // Clearing actionMode lets setItems and showsBottomNavigationSpace show the FAB again.
        actionMode = null

        FragmentUtils.toolbarActivity(this)?.showActionMode(false)
    }

    fun onVisible() {
        // Hands the live folder stack to NavigationItem each time the screen becomes visible.
        app.model.NavigationItem.stack = folderStack

        // Visibility and attachment are checked again when the delayed block runs, because either
        // may have changed by then.
        runDelayed {
            if (isVisibleToUser && FragmentUtils.isAttached(this))
                Event(if (showsBottomNavigationSpace()) "cmdShowFab" else "cmdHideFab", projects.button.add.INSTANCE.key).post(0L)
        }
    }
    //endregion

    //region Menu
    override fun showsOptionsMenu(): Boolean
        {
            val messageRes = emptyMessageRes
            // Shows the menu when the empty message is no_results or when the host isn't a
            // DrawerActivity. CreateProjectViewHolder hides its button under exactly the same
            // condition, so the two never show together.
            return (messageRes != R.string.this_folder_is_empty && messageRes != 0) || activity !is DrawerActivity
        }

    override val isSearchVisible: Boolean
        get() = true

    override val isCaseSensitive get() = false

    override fun onSuggestionSelected(suggestion: String) {
        onQueryTextSubmit(suggestion)
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // A search is applied only when some cached project or folder list has entries or the user
        // has ever created a project. A failure while reading the caches is logged and counts as
        // no cached content.
        val hasCachedContent = try {
            Cache.projectsByKey.values.any { it.isNotEmpty() } || Cache.foldersByKey.values.any { it.isNotEmpty() }
        } catch (t: Throwable) {
            Helpers.log(6, t)
            false
        }

        if (hasCachedContent || Prefs.getBoolean(com.dorderio.app.utilities.userPrefs, "prefsKeyHasCreatedABook")) {
            this.query = query

            // A non-empty search always runs from the root, because defaultCacheKey and the
            // request path ignore the folder while a query is set.
            if (query.isNotEmpty() && !folderStack.isEmpty()) {
                folderStack.clear()
                reload()
            }

            refreshItems()
        }

        // Always reports the submit as handled, even when the query was not applied.
        return true
    }

    fun onSearchChanged(text: String) {}

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean = true

    override fun onMenuItemActionExpand(item: MenuItem): Boolean = true
    //endregion

    var folderDragListener: ScrollOnDragListener? = null

    override fun onBottomInsetChanged(bottomInset: Int) {
        // Keeps the drag listener's bottom inset current. The listener exists only when the
        // folders footer is shown.
        folderDragListener?.bottomInset = bottomInset
    }

    val screenKey: String
        get() =
            "${if (screen != Screen.USER_PDFS) super.defaultCacheKey else ScreenKeys.key(Screen.USER_PROJECTS)}_${getUserId()}_${com.dorderio.app.utilities.getTeamId()}"

    fun isOwnProjects(): Boolean = this !is FriendProjects

    override val isLoading: Boolean get() {
        // In the video flavor the projects screen is loading until Cache.videos is set. Otherwise
        // it is loading while print is supported and super is loading, or while any PDF
        // prerequisite is still missing.
        if (com.dorderio.app.utilities.isVideoFlavor() && screen == Screen.USER_PROJECTS) {
            if (Cache.videos != null)
                return false
        } else if ((!com.dorderio.app.utilities.supportsPrint || !super.isLoading) && !needsPdfDependencies()) {
            return false
        }

        return true
    }

    /**
     * True only for the own user, outside the video flavor, with PDF support and at least one
     * stored PDF URL. All PDF prerequisites depend on it.
     */
    fun hasLocalPdfs(): Boolean =
        canUsePdfProjects() && !com.dorderio.app.utilities.isVideoFlavor() && getUserId() == com.dorderio.app.utilities.getUserId()
                && Prefs.getList(com.dorderio.app.utilities.userPrefs, "prefsKeyPdfUrls", object : TypeToken<List<String>>() {}).isNotEmpty()

    fun needsPdfDependencies(): Boolean {
        // True while local PDFs exist and any prerequisite is missing. For example, with the cache
        // ready but company data neither loaded nor cached, it is true. With company data present,
        // print supported, no unit pref, no cached paper size and user details not loaded, it is
        // also true.
        if (hasLocalPdfs()) {
            if (initialDataLoaded || Cache.isReady()) {
                if (!companyDataLoaded && Cache.companyData.isEmpty())
                    return true

                if (userDetailsLoaded || !com.dorderio.app.utilities.supportsPrint || com.dorderio.app.utilities.userPrefs.contains("paper_measure_unit") || Cache.getPaperSize() != null)
                    return false
            }

            return true
        }

        return false
    }

    fun needsCompanyData(): Boolean = hasLocalPdfs() && !companyDataLoaded && Cache.companyData.isEmpty()

    /**
     * User details are needed when no paper unit or paper size is known, or whenever profileId is
     * non-zero, as long as print is supported and they haven't been loaded.
     */
    fun needsUserDetails(): Boolean =
        hasLocalPdfs() && !userDetailsLoaded && com.dorderio.app.utilities.supportsPrint
                && (!com.dorderio.app.utilities.userPrefs.contains("paper_measure_unit") && Cache.getPaperSize() == null || com.dorderio.app.utilities.profileId != 0L)

    override fun fetchItems(refresh: Boolean) {
        // No server request is needed for the video flavor's projects screen, or when the PDF
        // flavor is on the convert screen or print is unsupported and PDF prerequisites are ready.
        // In those cases it only reloads and ends the refresh.
        if (com.dorderio.app.utilities.isVideoFlavor() && screen == Screen.USER_PROJECTS
            || (com.dorderio.app.utilities.isPdfFlavor() && screen == Screen.CONVERT || !com.dorderio.app.utilities.supportsPrint) && !needsPdfDependencies()) {
            reload()
            onRefreshFinished()
            return
        }

        // Each prerequisite load returns early and, on success, sets its flag and calls fetchItems
        // again. The next missing piece is then loaded until none remain and the page request
        // runs.
        if (hasLocalPdfs() && !initialDataLoaded && !Cache.isReady()) {
            com.dorderio.app.utilities.prepareCache(activity) { success ->
                if (success) {
                    initialDataLoaded = true
                    fetchItems(refresh)
                } else {
                    reload()
                    onRefreshFinished()
                }
            }
            return
        }

        // A failed load still ends the refresh and reloads, so the list shows what it has together
        // with the error.
        if (needsCompanyData()) {
            com.dorderio.app.utilities.fetchCompanyData(activity) { success ->
                if (success) {
                    companyDataLoaded = true
                    fetchItems(refresh)
                } else {
                    reload()
                    onRefreshFinished()
                    com.dorderio.app.utilities.showError(this)
                }
            }
            return
        }

        // forceRefresh asks for fresh details because paper settings are read from them.
        if (needsUserDetails()) {
            activity?.fetchUserDetails(forceRefresh = true, onFailure = { _ ->
                onRefreshFinished()
                reload()
                com.dorderio.app.utilities.showError(this)
            }) { _, _ ->
                userDetailsLoaded = true
                fetchItems(refresh)
            }
            return
        }

        if (needsCompanyData()) {
            com.dorderio.app.utilities.fetchCompanyData(activity) { success ->
                if (success) {
                    companyDataLoaded = true
                    fetchItems(refresh)
                } else {
                    reload()
                    onRefreshFinished()
                    com.dorderio.app.utilities.showError(this)
                }
            }
            return
        }

        if (needsUserDetails()) {
            activity?.fetchUserDetails(forceRefresh = true, onFailure = { _ ->
                onRefreshFinished()
                reload()
                com.dorderio.app.utilities.showError(this)
            }) { _, _ ->
                userDetailsLoaded = true
                fetchItems(refresh)
            }
            return
        }

        // Captured before the request, so results are stored under the folder or search that was
        // current when they were asked for.
        val dataKey = defaultCacheKey
        val paginationData = getRecyclerPagination()
        // Offline requests take pages of 20 and online requests pages of 10.
        val limit = if (isOffline(activity)) 20 else 10
        // Team 3 at the root, online and refreshing, gives
        // "brand/companies/3/designs-folders/root/resources?limit=10&first=0". The search "red
        // car" gives ".../3/designs?limit=10&first=0&q=red+car". On the convert screen outside the
        // PDF flavor, "pdf=true&" goes before limit.
        val basePath = (if (searchQuery.isEmpty())
            "brand/companies/%1\$s/designs-folders/%2\$s/resources".format(
                com.dorderio.app.utilities.getTeamId(), if (folderId != 0L) folderId.toString() else "root"
            )
        else
            "brand/companies/%s/designs".format(com.dorderio.app.utilities.getTeamId())) +
                (if (screen == Screen.CONVERT && !com.dorderio.app.utilities.isPdfFlavor()) "?pdf=true&" else "?") +
                "limit=" + limit + "&first=" + (if (refresh) "0" else paginationData.itemCount.toString())
        val path = if (searchQuery.isNotEmpty()) basePath + "&q=" + URLEncoder.encode(searchQuery, "utf-8") else basePath

        FirestarterK<JSONArray>(activity, path, baseUrl = ServerUrls.baseUrl()) { response ->
            if (FragmentUtils.isAttached(this)) {
                // It counts as a failure only when there is no result and the status is 300 or
                // higher. An empty list is reloaded to show its empty state, and the error is
                // shown only to a visible screen.
                if (response.result == null && response.status >= 300) {
                    if (isEmpty)
                        reload()

                    if (isVisibleToUser)
                        com.dorderio.app.utilities.showError(this)
                } else {
                    Helpers.logDebug("company projects: " + response.result)
                    val count = response.result?.length() ?: 0

                    // A refresh restarts at page 1 with itemCount equal to the count received,
                    // while a later page adds its count. A full page, such as 10 of limit 10,
                    // means more pages may follow, and 7 means none.
                    if (refresh)
                        paginationData.lastPage = 0

                    paginationData.lastPage = paginationData.lastPage + 1

                    if (refresh)
                        paginationData.itemCount = count
                    else
                        paginationData.itemCount = paginationData.itemCount + count

                    paginationData.isMorePages = count == limit
                    insertProjects(refresh, dataKey, response.result ?: JSONArray())
                }

                onRefreshFinished()
            }
        }
    }

    override fun createProject(dataKey: String, json: JSONObject): Project? {
        // The raw design JSON is cached under its own URL, the same path the folder PATCH uses,
        // before conversion.
        if (json.has("encoded_id")) {
            val path = "brand/companies/%1\$s/designs/%2\$s".format(com.dorderio.app.utilities.getTeamId(), json.getString("encoded_id"))
            (ServerUrls.baseUrl() + path).cacheResult(json)
        }

        val project = com.dorderio.app.utilities.toProject(json)

        // Read-only projects are left out by returning null, and the rest are marked as company
        // projects.
        if (project != null && !project.isReadOnly) {
            project.isCompanyProject = true
            return project
        }

        return null
    }

    override fun setItems(items: Collection<ProjectItem>?) {
        var newItems = items
        val videoProjects: List<VideoProject> = if (isStandardFlow()) VideoProject.videoProjects else ArrayList()

        // Video projects are added only when there are both items and videos.
        if (newItems != null && videoProjects.isNotEmpty()) {
            // Video parts stored locally can only be read with storage access
            val needsStorageAccess = videoProjects.any { project ->
                project.parts.any { part ->
                    val path = part.path?.let { if (Helpers.isUrl(it)) null else it }
                    // A part counts as needing storage access unless its path is a readable local
                    // file.
                    path?.let { File(it) }?.takeIf { it.canRead() } == null
                }
            }

            // With no access needed, videos are always added. Otherwise they are added only while
            // galleryAccessGranted is false and checkPermissions(9006, ...) returns true; a
            // request's outcome comes back to onRequestPermissionsResult.
            if (!needsStorageAccess || !galleryAccessGranted && checkPermissions(
                    9006, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"
                )) {
                // A search matches on "title.extension", for example "Trip.mp4". Without a search,
                // videos appear only in their own folder, and campaignId 0 is the root.
                val matchingVideos = videoProjects.filter { project ->
                    if (searchQuery.isNotEmpty())
                        (project.title + "." + project.assembledFileExtension).isQueryMatch()
                    else
                        project.campaignId == folderId
                }
                newItems = matchingVideos + newItems
            }
        }

        super.setItems(newItems)

        val llEmpty = view?.findViewById<View>(R.id.llEmpty)

        if (llEmpty != null) {
            // The empty view shows only at the root, with no search, no items and every cached
            // folder list empty, which also hides the FAB. Otherwise the FAB is asked for again
            // when nothing blocks it.
            llEmpty.visibility = if (searchQuery.isEmpty() && folderId <= 0L && newItems?.isEmpty() == true
                && Cache.foldersByKey.values.all { it.isEmpty() }) {
                if (isVisibleToUser)
                    Event("cmdHideFab").post(0L)

                View.VISIBLE
            } else {
                if (isVisibleToUser && !scheduleFlow && actionMode == null && screen != Screen.CONVERT && !com.dorderio.app.utilities.isSoloEdition
                    && FragmentUtils.isAttached(this))
                    Event("cmdShowFab", projects.button.add.INSTANCE.key).post(0L)

                View.GONE
            }
        }

        if (arguments?.containsKey("argAddUriToVideoProject") == true) {
            // A URI passed in the arguments becomes a new video project only when no video
            // projects exist yet.
            if (VideoProject.videoProjects.isEmpty()) {
                // A sticker start opens a new blank project instead of importing the URI.
                if (FragmentUtils.args(this).getBoolean("argAsSticker")) {
                    val activity = activity ?: return
                    val project = VideoProject.newProject(activity)
                    updateOrInsertProject(project, true)
                    open(project)
                } else {
                    var created = false
                    setProgressVisibility(View.VISIBLE)
                    val activity = activity ?: return
                    val uri = FragmentUtils.args(this).getString("argAddUriToVideoProject")!!

                    VideoProject.create(
                        activity,
                        uri,
                        FragmentUtils.args(this).getBoolean("argFromImage"),
                        FragmentUtils.args(this).getBoolean("argFromGif"),
                        completion = { project, _ ->
                            if (project != null) {
                            created = true
                            updateOrInsertProject(project, true)
                            open(project)
                            }
                            setProgressVisibility(View.GONE)

                            if (!created)
                                com.dorderio.app.utilities.showError(this)
                        }
                    )

                    // The argument is removed right after the create call starts, so later
                    // setItems calls don't create the project again.
                    FragmentUtils.args(this).remove("argAddUriToVideoProject")
                }
            }
        }
    }

    fun onMediaSelected(media: Media, fromImage: Boolean) {
        // The weak reference lets the create callback skip progress and error handling if the
        // fragment has been collected.
        val fragmentRef = WeakReference(this)
        // Uses the local path of fileUrl first, then url, then thumbUrl. When all are null nothing
        // happens and no error is shown.
        val path = media.fileUrl?.let { Helpers.toUri(it).path } ?: media.url ?: media.thumbUrl

        if (path != null)
            fragmentRef.get()?.setProgressVisibility(View.VISIBLE)

        // Stays true unless the completion receives a project, so a missing project leads to an
        // error.
        var failed = true

        if (path != null) {
            fragmentRef.get()?.activity?.let { activity ->
                VideoProject.create(
                    activity,
                    path,
                    fromImage,
                    media.confirmedExtension == "gif" || path.endsWith(".gif", true),
                    media.assetName,
                    completion = { project, _ ->
                        if (project != null) {
                        failed = false
                        updateOrInsertProject(project, true)
                        open(project)
                        }
                        fragmentRef.get()?.let {
                            it.setProgressVisibility(View.GONE)

                            if (failed)
                                com.dorderio.app.utilities.showError(it)
                        }
                    }
                )
            }
        }
    }

    fun pickPdfFile() {
        // When the check fails, the result comes back with request 5002 and
        // onRequestPermissionsResult opens the picker then.
        if (checkPermissions(
                5002, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"
            )) {
            Analytics.logEvent("Request file for", mapOf("action" to "edit_pdf"))

            FragmentUtils.toolbarActivity(this)?.let { toolbarActivity ->
                val picker = DialogScreen.FILE_PICKER.create()
                FragmentArgs.setArguments(picker)
                FragmentUtils.setMimeType(picker, "application/pdf")
                FragmentUtils.setTitle(
                    picker, ResourceHelper.string(if (com.dorderio.app.utilities.isPdfEditor) R.string.import_and_edit else R.string.plus_pdf)
                )
                // The caller hash makes the picker's cmdFileSelected reach this instance, which
                // imports the URI.
                FragmentUtils.setCallerHash(picker, hashCode())

                // In the PDF editor the picker also accepts every format ConvertToPdfService can
                // convert, not just PDF.
                if (com.dorderio.app.utilities.isPdfEditor) {
                    FragmentUtils.args(picker).putStringArray(
                        "android.intent.extra.MIME_TYPES",
                        ConvertToPdfService.Format.values().map { it.mimeType }.toTypedArray()
                    )
                }

                toolbarActivity.showDialog(picker)
            }
        }
    }

    /**
     * For template projects the default argument is the cached permissions for that template, if
     * any.
     */
    fun schedule(
        project: Project,
        permissions: JSONObject? = if (project.isTemplateProject) templatePermissions.get(project.templateId) else null
    ) {
        // Template permissions are fetched once per template, stored, and then schedule is called
        // again with them. A failed fetch shows an error and stops.
        if (project.isTemplateProject && permissions == null) {
            setProgressVisibility(View.VISIBLE)

            FirestarterK<JSONObject>(
                activity,
                "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(com.dorderio.app.utilities.companyId, project.templateId),
                baseUrl = ServerUrls.baseUrl()
            ) { response ->
                setProgressVisibility(View.GONE)

                if (response.result != null) {
                    templatePermissions.put(project.templateId, response.result)
                    schedule(project, response.result as JSONObject)
                } else {
                    com.dorderio.app.utilities.showError(this)
                }
            }
        } else if (permissions == null || com.dorderio.app.utilities.isAllowed(permissions, "function_share_file")) {
            scheduleProject = project

            // A one-page project is scheduled at page 0 directly. Otherwise the pages picker
            // opens, and its "item" value is what cmdPagesSelected checks.
            if (project.pages.size == 1) {
                schedule(project, 0)
            } else {
                FragmentUtils.toolbarActivity(this)?.let { toolbarActivity ->
                    val dialog = DialogScreen.PROJECT_PAGES_PICKER.create()
                    FragmentArgs.setArguments(
                        dialog,
                        "argProject" to toJson(project),
                        "item" to project.encodedId + hashCode(),
                        "argScheduleFlow" to true
                    )
                    toolbarActivity.showDialog(dialog, false)
                }
            }
        } else {
            showSnackbar(
                R.string.your_company_does_not_allow_you_to_share_this_project,
                color = ResourceHelper.color(this, R.color.error)
            )
        }
    }

    private fun schedule(project: Project, pageIndex: Int) {
        // Posts cmdScheduleProject with the page index and date inside the share callback;
        // onEventMainThread then launches it for scheduleProject.
        com.dorderio.app.utilities.share(this) {
            Event("cmdScheduleProject", project.encodedId, pageIndex, data = scheduleDateTime).post(0L)
        }
    }

    fun findProjectByUrl(url: String): Project? {
        // An index of -1 makes getOrNull return null, so found is null when the URL isn't listed.
        val index = items.indexOfFirst { (it as? Project)?.encodedId == url }
        var project: Project? = null
        val found = items.getOrNull(index) as? Project

        if (found == null) {
            if (canUsePdfProjects())
                project = Project.projectFromUrl(url)
        } else {
            project = found
        }

        // A listed project is scrolled into view 16dp from the top. An unlisted PDF is added to
        // the top of both pdfProjects and the list. Anything else scrolls to the top and reloads.
        // The return value is null when the URL is unlisted and PDF projects are off.
        if (index < 0) {
            if (project != null && project.isPdf) {
                if (!pdfProjects.contains(project))
                    pdfProjects.add(0, project)

                add(0, project)
                scrollToPositionWithOffset(0, 0)
            } else {
                scrollToPositionWithOffset(0, 0)
                reload()
            }
        } else {
            scrollToPositionWithOffset(toAdapterPosition(index), ResourceHelper.dp(16))
        }

        return project
    }

    override fun onItemClick(item: ProjectItem) {
        // In the schedule flow, tapping a project schedules it rather than opening it.
        if (scheduleFlow && item is Project)
            schedule(item)
        else
            super.onItemClick(item)
    }

    override fun onItemDeleted(item: ProjectItem) {
        super.onItemDeleted(item)

        // Keeps the PDF list in line with the removed row.
        if ((item as? Project)?.isPdf == true)
            pdfProjects.remove(item)

        // Uses the same empty-view conditions as setItems.
        if (searchQuery.isEmpty() && folderId <= 0L && isEmpty && Cache.foldersByKey.values.all { it.isEmpty() }) {
            view?.findViewById<LinearLayout>(R.id.llEmpty)?.visibility = View.VISIBLE

            if (isVisibleToUser)
                Event("cmdHideFab").post(0L)
        }
    }

    override fun updateOrInsertProject(item: ProjectItem, refresh: Boolean) {
        // Only items that match the current search and belong to the open folder are placed in the
        // list; others are ignored.
        if ((searchQuery.isEmpty() || item.title.isQueryMatch()) && item.campaignId == folderId) {
            val matching: (ProjectItem) -> Boolean = { it == item }

            val isPdf = (item as? Project)?.isPdf == true
            val contains = isPdf && items.contains(item)
            // PDFs go to the top, and other projects go right after the PDF rows. With 2 PDF rows,
            // a design is inserted at position 2.
            val firstPosition: () -> Int = { if (isPdf) 0 else items.count { (it as? Project)?.isPdf == true } }

            // True for a project that is not in itemsCopy, unless it is a PDF and PDF projects are
            // on. Such items are only replaced or moved, never added.
            val hasForeignTeam = item is Project && !itemsCopy.contains(item) && (!item.isPdf || !canUsePdfProjects())

            // Without refresh, the list is updated in place. With refresh, the item is also moved
            // to its first position and the list scrolls to it.
            if (!refresh && hasForeignTeam) {
                replaceItemWhere(item, matching)
            } else if (!refresh) {
                val position = firstPosition()

                if (!replaceItemWhere(item, matching))
                    add(position, item)
            } else if (hasForeignTeam) {
                val position = firstPosition()

                if (replaceOrMoveItem(item, position, matching))
                    scrollTo(toAdapterPosition(position))
            } else {
                val position = firstPosition()
                var inserted = true

                if (replaceOrMoveItem(item, position, matching))
                    inserted = false
                else
                    add(position, item)

                if (inserted)
                    scrollTo(0)
            }

            // A newly shown PDF is also put at the front of pdfProjects.
            if (!hasForeignTeam && isPdf && !contains)
                pdfProjects.add(0, item as Project)

            // Any placed item means the list isn't empty.
            view?.findViewById<LinearLayout>(R.id.llEmpty)?.visibility = View.GONE
        }
    }

    //region Viewholders
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<ProjectItem> =
        if (viewType == -2)
            UserProjectFolderViewHolder(v)
        else if (viewType != -1 && scheduleFlow && !isAdViewType(viewType))
            ProjectViewHolder(this, v, flexibleLayout = true)
        else
            super.createViewHolder(v, viewType)

    fun createEmptyViewHolder(v: View, viewType: Int): AbstractItemHolder =
        CreateProjectViewHolder(v)

    override fun createEmptyHolder(v: View, viewType: Int): AbstractItemHolder = CreateProjectViewHolder(v)

    override val placeholderCount: Int
        get() = R.layout.item_empty_with_action

    override val layoutRes: Int
        get() = if (screen != Screen.USER_PROJECTS && screen != Screen.USER_PDFS) super.layoutRes else
            R.layout.fragment_user_projects

    override fun getLayoutRes(viewType: Int) =
        if (viewType == -2) R.layout.item_folders else super.getLayoutRes(viewType)

    /**
     * The folders row exists only on the own user's projects or PDF screen, outside the video
     * flavor and with no search. It gates folder drag and drop and folder refreshes.
     */
    override val footerCount: Int
        get() = if (screen != Screen.USER_PROJECTS && screen != Screen.USER_PDFS || searchQuery.isNotEmpty()
            || getUserId() != com.dorderio.app.utilities.getUserId() || com.dorderio.app.utilities.isVideoFlavor()) 0 else 1

    inner class CreateProjectViewHolder(v: View) : EmptyStateHolder(v) {
        private val createButton: TextView = v.findViewById(R.id.bAction)

        init {
            createButton.setText(R.string.create_new_project)
            // Posts cmdFabPressed, which clicks the screen's create button if that screen is
            // visible.
            createButton.setOnClickListener {
                Event("cmdFabPressed").post(0L)
            }
        }

        override fun onItemSelected(position: Int) {
            super.onItemSelected(position)

            val messageRes = emptyMessageRes
            // The button is hidden exactly when showsOptionsMenu is true, so it shows for an empty
            // folder or an empty list with no message inside a drawer host.
            createButton.visibility =
                if (messageRes != R.string.this_folder_is_empty && messageRes != 0 || activity !is DrawerActivity) View.GONE
                else View.VISIBLE
        }

        override fun clear() {
            textView.text = null
            createButton.visibility = View.GONE
        }
    }

    inner class UserProjectFolderViewHolder(v: View) : FoldersViewHolder<ProjectItem>(this@UserProjects, v) {
        init {
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
                leftMargin = 0
                rightMargin = 0
                bottomMargin = ResourceHelper.dp(4)
            }
        }

        override val folderScreen: Screen = Screen.PROJECT_FOLDERS

        override fun showFolders(fragment: ScreenFragment): ScreenFragment {
            // The folders screen gets the open folder's id and name as its title; at the root the
            // title is null.
            FragmentArgs.setArguments(fragment, "argFolderId" to folderId)
            FragmentUtils.setTitle(fragment, if (folderStack.empty()) null else folderStack.peek().name)
            return fragment
        }
    }
    //endregion

    override fun setVisibleToUser(visible: Boolean) {
        super.setVisibleToUser(visible)

        // Becoming visible refreshes the FAB and navigation stack, and becoming hidden ends any
        // action mode.
        if (visible) {
            onVisible()
        } else {
            actionMode?.finish()
        }
    }

    override fun insertProjects(refresh: Boolean, dataKey: String, projects: JSONArray?) {
        super.insertProjects(refresh, dataKey, projects)

        // For the own user with items, the "hasCreated" tag is sent only the first time, and then
        // the flag is stored; the flag also lets onQueryTextSubmit run searches.
        if (getUserId() == com.dorderio.app.utilities.getUserId() && !isEmpty) {
            if (!Prefs.getBoolean(com.dorderio.app.utilities.userPrefs, "prefsKeyHasCreatedABook"))
                OneSignal.sendTag("hasCreated", "1")

            Prefs.putBoolean(com.dorderio.app.utilities.userPrefs, "prefsKeyHasCreatedABook", true)
        }
    }

    override val isPaginationEnabled get() = !com.dorderio.app.utilities.isVideoFlavor() && isPaginationAllowed

    override fun showsBottomNavigationSpace(): Boolean {
        // onVisible uses this to choose between the show and hide FAB events. It is true only for
        // the own user outside the schedule flow, action mode, convert screen and solo edition,
        // with the empty view not shown.
        if (!scheduleFlow && actionMode == null && screen != Screen.CONVERT && getUserId() == com.dorderio.app.utilities.getUserId()) {
            val llEmpty = view?.findViewById<View>(R.id.llEmpty)

            if (llEmpty?.visibility != View.VISIBLE && !com.dorderio.app.utilities.isSoloEdition)
                return true
        }

        return false
    }
}
