/*
 * A projects list screen that adds locally held PDF projects to the inherited list and lets the
 * user select several to merge through a contextual action mode. While the action mode is open,
 * taps toggle positions in a sparse selection map. The mode shows the count as its title, closes
 * itself when nothing is selected, and on merge hands the selected Project items to mergePdfs.
 * When opened with the merge argument, it restores a project from its arguments, preselects it on
 * resume, and opens the create menu once the action mode ends. Picked files arrive as events and
 * are converted or viewed depending on the flavor.
 */
package app.ui2

import android.net.Uri
import android.os.Bundle
import android.util.SparseBooleanArray
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.core.util.forEach
import app.display.ResourceHelper
import app.display.ScreenProvider
import com.dorderio.app.Screen
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.convertAndOpenDocument
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.mergePdfs
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.viewRawPdf
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.requestPermissionsForFragment
import com.dorderio.invitations.R
import app.callbacks2.Analytics
import app.recycler.decor.DividerDecoration
import app.model.Campaign
import app.core.isAttached
import app.core.tintMenuIcons
import app.core.toolbarActivity

open class PdfProjectsFragment : UserProjects() {
    override fun isStandardFlow() = false

    override val screen: Screen
        get() = Screen.USER_PDFS

    val brandKitScreen: ScreenProvider?
        get() = screen

    override fun setCachedItems(items: Collection<Campaign>) {
        super.setCachedItems(
            if (items == null) items else {
                // Outside the PDF screen, all held PDF projects are put before the items. On it,
                // they are filtered to title matches when a search query exists, and otherwise to
                // the current folder.
                if (screen != Screen.USER_PDFS) pdfProjects + items
                else pdfProjects.filter {
                    if (searchQuery.isNotEmpty()) it.title.isQueryMatch()
                    else it.campaignId == folderId
                } + items
            }
        )
    }

    /**
     * distinct() drops PDF projects that also appear in the inherited list.
     */
    override val unfilteredItems get() = (super.unfilteredItems + pdfProjects).distinct()

    override fun add(position: Int, item: Campaign) {
        // The held PDF projects are emptied before the inherited insertion, and remove below does
        // the same.
        pdfProjects.clear()
        super.add(position, item)
    }

    override fun remove(position: Int) = pdfProjects.clear().let { super.remove(position) }

    override fun canUsePdfProjects() = !scheduleFlow

    private val selections = SparseBooleanArray()

    /**
     * Positions that were never touched read as false from the SparseBooleanArray.
     */
    override fun isPositionVisible(position: Int) = selections[position]

    override fun interceptClick(position: Int, item: Campaign): Boolean {
        // A tap is consumed only while an action mode is open and only for a Project item, and it
        // flips that position's selection. In every other case this returns false.
        return  actionMode?.let { _ ->
            if (item is Project) {
                selections.put(position, !selections[position])
                // The relayout redraws the selection state, and invalidate reruns
                // onPrepareActionMode so the count title updates.
                recyclerView.requestLayout()
                actionMode?.invalidate()
                true
            } else false
        } ?: false
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        recyclerView.addItemDecoration(DividerDecoration(this, 64))
    }

    override fun shouldShowToolbar(): Boolean
        = true

    private var initiateMerge = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Merge mode is on only when the argument is explicitly true, so missing arguments give
        // false.
        initiateMerge = arguments?.getBoolean("argInitiateMerge") == true

        if (initiateMerge)
            // The Project is parsed from JSON through ProjectTypeToken, and a pending download is
            // flagged only when parsing yields a project.
            pendingProjectForExportTitle = arguments?.getJsonExtraFromBundle<Project>("argProject", ProjectTypeToken())?.also {
                pendingDownload = true
            }
    }

    override fun onCreateActionMode(actionMode: ActionMode?, menu: Menu?): Boolean {
        activity?.menuInflater?.inflate(R.menu.merge, menu)
        projects.button.mergeSelectedPdfs.INSTANCE.set(menu?.findItem(R.id.merge))
        menu?.tintMenuIcons(ResourceHelper.fragmentColor(this, R.color.iconInactive))
        actionMode?.subtitle = ResourceHelper.string(R.string.tap_projects_to_select_them)
        // Stored so that interceptClick knows selection mode is active.
        this.actionMode = actionMode
        toolbarActivity?.lightStatusBar = true
        refreshAdapter()
        return true
    }

    override fun onPrepareActionMode(actionMode: ActionMode?, menu: Menu?): Boolean {
        var selectedCount = 0

        selections.forEach { _, it ->
            if (it)
                selectedCount++
        }

        actionMode?.title = ResourceHelper.string(R.string.d_selected, selectedCount)

        // Deselecting the last item ends the mode. For example, toggling off the single selection
        // gives a count of 0 and calls finish().
        if (selectedCount == 0)
            actionMode?.finish()

        return true
    }

    override fun onActionItemClicked(actionMode: ActionMode?, menuItem: MenuItem?) = when (menuItem?.itemId) {
        R.id.merge -> {
            val projects = mutableListOf<Project>()
            // Selected positions map back to current items, and a position past the end or holding
            // a non-Project is skipped.
            selections.forEach { pos, it ->
                if (it) (items.getOrNull(pos) as? Project)?.let { project -> projects.add(project) }
            }

            // Finishing clears selections through onDestroyActionMode, which is why the list is
            // collected first.
            actionMode?.finish()
            mergePdfs(this, projects, "feed")
            true
        }
        else -> false
    }

    override fun onDestroyActionMode(actionMode: ActionMode?) {
        super.onDestroyActionMode(actionMode)
        selections.clear()

        if (isAttached)
            recyclerView.requestLayout()

        // The flag is reset, so the create menu opens only once, after the first action mode ends
        // in merge mode.
        if (initiateMerge) {
            initiateMerge = false
            showCreateMenu()
        }
    }

    /**
     * Opens the create menu, as the create button does.
     */
    fun showCreateMenu() {
        view?.findViewById<View>(R.id.bCreate)?.callOnClick()
    }

    override fun onResume() {
        super.onResume()

        // This runs only in merge mode, for a Project, and only when the permission request call
        // returns true.
        pendingProjectForExportTitle.takeIf { initiateMerge }?.let {
            it as? Project
        }?.let { campaign ->
            if (requestPermissionsForFragment(
                    9001,
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                )
            ) {
                openPdfMerge(campaign)
                findProjectByUrl(campaign.viewerUrlOrDefault)
            }
        }
    }

    override fun openPdfMerge(project: Project) {
        selections.clear()
        // If the project is not in items, indexOf gives -1, and that key is stored as selected.
        selections.put(items.indexOf(project), true)
        recyclerView.requestLayout()
        toolbarActivity?.toolbar?.startActionMode(this)
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdFileSelected" -> {
                // Only events tagged with this fragment's hashCode are handled, so other instances
                // ignore them.
                if (event.number != hashCode())
                    return

                val uri = event.data as Uri

                if (isPdfFreeFlavor) {
                    Analytics.logEvent("Import PDF", mapOf(
                        "via" to "import_screen"
                    ))

                    convertAndOpenDocument(uri)
                } else {
                    toolbarActivity?.viewRawPdf(uri)
                }
            }
            else -> super.onEventMainThread(event)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cached views belong to the destroyed hierarchy, so the cache is dropped with it.
        clearViewCache()
    }

    // region View caching
    private val viewCache = mutableMapOf<Int, View?>()

    override fun findViewByIdCached(id: Int): View? {
        // Only non-null hits return early. Misses are never stored, so a null lookup is retried
        // every time.
        viewCache[id]?.let { return@findViewByIdCached it }

        return view?.findViewById<View>(id)?.also { viewCache[id] = it }
    }

    override fun clearViewCache() = viewCache.clear()
    // endregion
}
