/*
 * Shows a project's pages as a grid of thumbnails under a large preview of the selected page, and
 * offers actions on that page: add, delete, duplicate, resize, change template and animation. On
 * creation it reads the project and the selected index from arguments or saved state, and
 * refreshFromNetwork waits for user, formats, restrictions, template and project data before
 * filling the grid through setCachedItems. currentPage is a 0-based index shared by every action,
 * while the editor and other screens get it 1-based. Server edits (delete, duplicate, reorder)
 * change project.pages and the adapter items together, then reload the project into the cache.
 * Other screens start with request code 9100 and report back through onActivityResult or posted
 * events.
 */
package com.dorderio.app.fragments.editor

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.activity.ResizeActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.DesignEditorActivityReloadEditor
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.fragments.PickTemplateFlow
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.addToCache
import com.dorderio.app.model.removeFromCache
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.getActiveCompanyKey
import com.dorderio.app.utilities.getDorderioCompany
import com.dorderio.app.utilities.getFormats
import com.dorderio.app.utilities.getUserDetails
import com.dorderio.app.utilities.getWorkspaces
import com.dorderio.app.utilities.handleProjectEvent
import com.dorderio.app.utilities.importPdfWithDefaults
import com.dorderio.app.utilities.isAnimationEnabled
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isNonDefaultCompany
import com.dorderio.app.utilities.isOfflineWithToast
import com.dorderio.app.utilities.jo
import com.dorderio.app.utilities.loadProject
import com.dorderio.app.utilities.test.pageOrder
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.toastError
import com.dorderio.app.widget.Action
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.getJson
import com.dorderio.core.util.limitSize
import com.dorderio.core.util.putJson
import com.dorderio.core.util.setLongClickToast
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastResource
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import app.dialogs.Hosts as ServerUrls
import app.core.AppLogger
import app.core.Prefs
import app.core.isAttachedToActivity
import app.core.restoreAfterTransition
import app.core.safeArguments
import app.core.toolbarActivity
import app.display.ResourceHelper
import app.editor.NestedScrollRecyclerFragment
import app.editor.PullOutPageOrderFragment
import app.callbacks2.Analytics
import app.callbacks2.RoundedBitmapTransformation
import com.dorderio.app.utilities.newIntent
import kotlinx.android.synthetic.main.fragment_page_order.*
import app.model.Design
import app.model.Page
import org.json.JSONArray
import org.json.JSONObject
import app.util.BridgeUtils
import com.dorderio.core.util.ViewHelper
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max

/**
 * The grid has two row kinds: page tiles, and one trailing blank Page used as the add tile when
 * the order can be edited. Because of that tile, items can hold one more entry than project.pages,
 * and index checks go against project.pages.
 */
open class PageOrder : NestedScrollRecyclerFragment<Page>() {

    override val screen = Screen.PAGE_ORDER

    /**
     * Replaced whenever a reload or an update event brings a newer instance, and written back into
     * the arguments so a recreated fragment starts from it.
     */
    lateinit var project: Project
    /**
     * Only fetched in refreshFromNetwork when the project has a template; until then it stays null
     * and isLoading stays true for such projects.
     */
    var restrictedTemplate: Design? = null
    /**
     * 0-based index into project.pages of the page shown in the large preview; selectCurrentPage
     * is the only method that moves it after creation.
     */
    var currentPage = 0
    /**
     * Set by updateDragAndDrop and cleared by the first ViewHolder created afterwards, so the drag
     * hint toast appears at most once per setup.
     */
    var showcaseVisible = false
    /** Ids of pages whose on-the-fly preview could not be generated. */
    val pendingPageIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap())
    /**
     * True once an editor was opened from a host that is not a ContainerActivity; while set,
     * onResume and selectCurrentPage leave the action buttons alone.
     */
    var inEditor = false

    /**
     * Saved state wins over arguments for both the template and the index, so a rotation keeps the
     * selection the user made rather than the one the screen opened with.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = safeArguments
        project = args.getJson("argProject", object : TypeToken<Project>() {}) ?: Project()
        restrictedTemplate = if (savedInstanceState != null && savedInstanceState.containsKey("argRestrictedTemplate"))
            savedInstanceState.getJson("argRestrictedTemplate", object : TypeToken<Design>() {})
        else
            args.getJson("argRestrictedTemplate", object : TypeToken<Design>() {})
        // The saved "index" is already 0-based, while argEditorCurrentPage is 1-based: an argument
        // of 3 gives currentPage 2, and a missing argument reads as 0 and is clamped up to 0.
        currentPage = if (savedInstanceState != null && savedInstanceState.containsKey("index"))
            savedInstanceState.getInt("index")
        else
            max(args.getInt("argEditorCurrentPage") - 1, 0)

        AppLogger.logInfo("PageOrder loadProject: ${project.encodedId}")

        if (savedInstanceState == null)
            AppLogger.logInfo("Project View")

        project.pages.forEachIndexed { index, page ->
            AppLogger.logVerbose("${index + 1} : modified ${page.lastMod} : width ${page.width} : height ${page.height}")
        }
    }

    /**
     * Duplicates the selected page when it is in range, nothing is in progress and the device is
     * online; an out-of-range selection is reset to the first page instead.
     */
    fun onPageDuplicate() {
        AppLogger.logInfo("PageOrder onPageDuplicate: $currentPage")

        if (currentPage >= 0 && project.pages.size > currentPage) {
            if (progressMain?.isVisible != true) {
                items.getOrNull(currentPage)?.let { page ->
                    if (!activity.isOfflineWithToast()) {
                        setProgressVisibility(View.VISIBLE)

                        // The progress indicator shown here is what blocks repeated taps through
                        // the progressMain checks, and duplicateDesign hides it when the request
                        // ends.
                        duplicateDesign(currentPage, page)
                    }
                }
            }
        } else
            selectCurrentPage(0, true)
    }

    /**
     * Deleting goes through a confirmation dialog and is offered only while more than one page
     * remains; with a single page the whole project's delete dialog is shown instead.
     */
    fun onPageDelete() {
        AppLogger.logInfo("PageOrder onPageDelete: $currentPage")

        AppLogger.logVerbose("ON PAGE DELETE: " + currentPage)
        if (currentPage >= 0 && project.pages.size > currentPage) {
            if (project.pages.size > 1) {
                if (progressMain?.isVisible != true) {
                    alertCompat(
                        R.string.are_you_sure_you_would_like_to_delete_this_design_q,
                        R.string.delete_design_q
                    ) {
                        positiveButton(R.string.action_delete) {
                            // currentPage is read again when the button is pressed, not when the
                            // dialog opened, so the page deleted is the one selected at
                            // confirmation time.
                            items.getOrNull(currentPage)?.let { page ->
                                setProgressVisibility(View.VISIBLE)
                                deleteDesign(page)
                            }
                        }
                        negativeButton(android.R.string.cancel) {}
                    }.showAlertWithButtonDescriptions()
                }
            } else
                project.showDeleteDialog(toolbarActivity!!)
        } else
            selectCurrentPage(0, true)
    }

    /**
     * No index check here, because the confirm step reads the page from the arguments that
     * selectCurrentPage keeps up to date.
     */
    fun onPageChangeTemplate() {
        if (progressMain?.isVisible != true) {
            alertCompat(
                R.string.changing_the_design_template_will_reset_your_changes_are_you_sure_q,
                R.string.change_template_q
            ) {
                AppLogger.logInfo("PageOrder onPageChangeTemplate: $currentPage")
                positiveButton(R.string.change_template) {
                    setProgressVisibility(View.VISIBLE)
                    // The dialog is passed on so the confirm step can act on it; progress stays
                    // visible until a 9100 result or an event clears it.
                    PageOrderChangeTemplateConfirm(this@PageOrder)(it)
                }
                negativeButton(android.R.string.cancel) {}
            }.showAlertWithButtonDescriptions()
        }
    }

    /**
     * Opens the editor on the selected page with the animation panel, guarded the same way as the
     * other page actions.
     */
    fun onPageAnimation() {
        AppLogger.logInfo("PageOrder onPageAnimation: $currentPage")

        if (currentPage >= 0 && project.pages.size > currentPage) {
            if (progressMain?.isVisible != true) {
                openAnimationEditor(currentPage)
            }
        } else
            selectCurrentPage(0, true)
    }

    /**
     * Enables reordering by drag only for non-raw-PDF projects whose template allows it and that
     * pass the page-order check; on return from a reload it can run again.
     */
    fun updateDragAndDrop() {
        if (project.isNotRawPdf && isTemplateAvailable && isFunctionRestricted("function_change_page_order")) {
            ItemTouchHelper(DragAndDrop()).attachToRecyclerView(recyclerView)

            // The hint only makes sense with at least two pages to reorder.
            val showcaseVisible = Prefs.getBoolean(R.string.prefsShowcasePageOrder) && project.pages.size > 1
            this.showcaseVisible = showcaseVisible

            if (isCompanyFlow) {
                ivPageOrderUnlocked.isVisible = true
                ivPageOrderUnlocked.setLongClickToast(R.string.long_press_and_drag_a_design_to_change_the_page_order)
                ivPageOrderUnlocked.setOnClickListener { it.performLongClick() }
            }

            // Scrolling to the start brings the first tile into view, so its holder is created and
            // shows the hint set above.
            if (showcaseVisible)
                scrollTo(0)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Hands the page action buttons, the add tile's list and the page list to pageOrder before
        // any of them is used.
        pageOrder.button.addPage.set(bAdd)
        pageOrder.button.delete.set(bDelete)
        pageOrder.button.duplicate.set(bDuplicate)
        pageOrder.button.resize.set(bResize)
        pageOrder.button.changeTemplate.set(bChangeTemplate)
        pageOrder.button.animation.set(bAnimation)
        pageOrder.pageList.set(recyclerView)

        // A new view tries failed previews again: pages leave this set and bindItem loads their
        // image URL instead of the broken-image icon.
        pendingPageIds.clear()

        val padding = ResourceHelper.dpToPxInt(6)
        recyclerView.setPadding(padding, padding, padding, padding)

        ViewHelper.setItemSpacing(recyclerView, 0)

        val isRtl = ResourceHelper.isRtl

        // The options panel is used only when visible; when it is null, rlPages takes the bottom
        // inset itself.
        val optionsSection: View? = (getView()?.findViewById<View>(R.id.svOptions) as View).takeIf { it.isVisible }

        // In landscape the preview and the grid sit side by side, so each takes the top and bottom
        // insets and only the side inset on its outer edge, with the sides swapped for
        // right-to-left layouts.
        if (isLandscape) {
            if (this !is PullOutPageOrderFragment) {
                ResourceHelper.setWindowInsetsListener(rlCurrentPage) { v, insets ->
                    v.setPadding(
                        if (isRtl) 0 else insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                        if (isRtl) insets.systemWindowInsetRight else 0, insets.systemWindowInsetBottom
                    )
                }
                ResourceHelper.setWindowInsetsListener(rlPages) { v, insets ->
                    v.setPadding(
                        if (isRtl) insets.systemWindowInsetLeft else 0, insets.systemWindowInsetTop,
                        if (isRtl) 0 else insets.systemWindowInsetRight, if (optionsSection == null) insets.systemWindowInsetBottom else 0
                    )
                }
                ResourceHelper.applyWindowInsetPadding(recyclerView)

                optionsSection?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT

                if (optionsSection != null)
                    ResourceHelper.setWindowInsetsListener(optionsSection) { v, insets ->
                        v.setPadding(
                            if (isRtl) insets.systemWindowInsetLeft else 0, 0,
                            if (isRtl) 0 else insets.systemWindowInsetRight, insets.systemWindowInsetBottom
                        )
                    }
            }
        } else {
            // In portrait the preview sits above the grid, so the preview takes the top inset, the
            // options panel the bottom one, and all of them take both side insets.
            if (this !is PullOutPageOrderFragment) {
                ResourceHelper.setWindowInsetsListener(rlCurrentPage) { v, insets ->
                    v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, 0)
                }
                ResourceHelper.setWindowInsetsListener(rlPages) { v, insets ->
                    v.setPadding(insets.systemWindowInsetLeft, 0, insets.systemWindowInsetRight, 0)
                }

                optionsSection?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT

                if (optionsSection != null)
                    ResourceHelper.setWindowInsetsListener(optionsSection) { v, insets ->
                        v.setPadding(insets.systemWindowInsetLeft, 0, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
                    }
            }
        }

        // While data is still loading, refreshWhenLoaded calls this once everything is in.
        if (!isLoading)
            updateDragAndDrop()

        // Horizontal flings on the current page switch to the neighbouring page
        val gestureDetector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Mostly vertical flings are not consumed, so they still scroll.
                if (abs(velocityX) < abs(velocityY))
                    return false

                // In a left-to-right layout a leftward fling (velocityX < 0) makes the condition
                // true and goes to the next page; in right-to-left the same fling goes back one.
                // Moving past either end is ignored by selectCurrentPage.
                selectCurrentPage(if ((velocityX < 0) != isRtl) currentPage + 1 else currentPage - 1, true)
                return true
            }
        })

        rlCurrentPage.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }

        // Tapping the large preview opens the selected page in the editor.
        rlCurrentPage.setOnClickListener { openPage(currentPage) }
        bAdd.setOnClickListener { addPageAt() }
        bDelete.setOnClickListener { onPageDelete() }
        bDuplicate.setOnClickListener { onPageDuplicate() }
        bResize.setOnClickListener { resizePage() }
        bChangeTemplate.setOnClickListener { onPageChangeTemplate() }
        bAnimation.setOnClickListener { onPageAnimation() }

        // Must match the name used for the shared-element transition in openPage and
        // openAnimationEditor.
        ivPage.transitionName = project.encodedId
    }

    /**
     * Always true for projects that are not template projects; for template projects it is false
     * until restrictions have loaded, and after that the superclass decides.
     */
    override fun isFunctionRestricted(id: String): Boolean =
        !project.isTemplateProject || (restrictions.length() > 0 && super.isFunctionRestricted(id))

    /**
     * True until the user, formats, workspaces and teams are cached, restrictions and template are
     * present when the project needs them, and the project no longer needs a reload.
     */
    override val isLoading get() =
        !(
            Dorderio.user != null &&
            Cache.hasFormatsToShow() && Cache.workspaces.isNotEmpty() && Cache.teams.isNotEmpty() &&
            (!project.isTemplateProject || restrictions.length() != 0) && (!project.hasTemplate || restrictedTemplate != null) &&
            !project.mustReload
        )

    /**
     * Outside the company flow pages can always be added; inside it only when the template has
     * several pages.
     */
    val isTemplateAvailable
        get() = !isCompanyFlow || restrictedTemplate?.isMultipage == true

    /**
     * Decides whether the add tile is appended: the project must not be a raw PDF, a template
     * project needs its template loaded, and either reordering or adding pages must pass the
     * check.
     */
    val isPageOrderEditable
        get() =
            project.isNotRawPdf && isTemplateAvailable &&
            (!project.isTemplateProject || restrictedTemplate != null) &&
            (isFunctionRestricted("function_change_page_order") || isFunctionRestricted("function_add_page"))

    /**
     * Both parameters are accepted but neither changes what this method does.
     */
    open fun refreshButtons(fromImmediateUserAction: Boolean = false, forceRestoreDefaultPageTitle: Boolean = false) {
        // With page reordering allowed every page counts; with only adding allowed, just pages
        // past the template's own. Example: a 3-page template with currentPage 2 gives false,
        // currentPage 3 gives true; with no template loaded the bound is Int.MAX_VALUE, so false.
        val canStillSwitchTemplates =
            isTemplateAvailable && (
              isFunctionRestricted("function_change_page_order") ||
              (isFunctionRestricted("function_add_page") && currentPage >= (restrictedTemplate?.pages?.size ?: Int.MAX_VALUE))
            )

        // For template projects the add button shows only from the template's last page onward:
        // with lastIndex 2, currentPage 1 hides it and currentPage 2 shows it. Raw PDFs never show
        // it.
        bAdd.isGone = !project.isNotRawPdf || (project.isTemplateProject && (!isPageOrderEditable || currentPage < (restrictedTemplate?.pages?.lastIndex ?: Int.MAX_VALUE)))
        // Delete also stays visible when only one item is listed, where onPageDelete switches to
        // the project delete dialog.
        bDelete.isVisible = project.isNotRawPdf && (canStillSwitchTemplates || items.size == 1)
        bDuplicate.isVisible = project.isNotRawPdf && canStillSwitchTemplates
        bResize.isVisible = Action.RESIZE.condition(project, restrictions, screen == Screen.PULL_OUT_PAGE_ORDER)
        bChangeTemplate.isVisible = Action.CHANGE_TEMPLATE.condition(project, restrictions, screen == Screen.PULL_OUT_PAGE_ORDER) && canStillSwitchTemplates
        bAnimation.isVisible = project.isNotRawPdf && isAnimationEnabled && isFunctionRestricted("function_animation_file")
    }

    /**
     * One column per 100 pixels of screen width, halved in landscape where the grid gets half the
     * screen: 1080 px in portrait gives 10.8, so 10 columns. A width of zero falls back to 2.
     */
    override val spanCount: Int get() {
        val screenColumns = screenSize.x / 100f / (if (isLandscape) 2 else 1)
        return if (screenColumns > 0f) screenColumns.toInt() else 2
    }

    override fun onResume() {
        super.onResume()

        // Buttons are refreshed here only when no editor was opened from this screen.
        if (!inEditor)
            refreshButtons(forceRestoreDefaultPageTitle = true)
    }

    /**
     * The preview scrolls with the grid as a header only in portrait; in landscape it is a
     * separate pane.
     */
    override fun getHeaderView(): View? = if (isLandscape) null else rlCurrentPage

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stored 0-based, which onCreate reads back without adjusting.
        outState.putInt("index", currentPage)

        restrictedTemplate?.let { outState.putJson("argRestrictedTemplate", it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 9100 is shared by every screen launched from here. RESULT_OK inside a ContainerActivity
        // closes the host; any other result clears the progress shown before launch.
        // In the editor, RESULT_OK (a page's template changed) also lists the stored pages here and
        // has the editor load the design anew at the selected page, as its own Change template does.
        if (requestCode == 9100) {
            restoreAfterTransition()

            if (resultCode == Activity.RESULT_OK && activity is ContainerActivity)
                activity?.finish()
            else
                setProgressVisibility(View.GONE)
            val editor = activity as? DesignEditorActivity
            if (resultCode == Activity.RESULT_OK && editor != null)
                refreshProject { setCachedItems(itemsCopy); editor.currentPage = currentPage + 1; DesignEditorActivityReloadEditor(editor)() }
        }
    }

    /**
     * Raw PDFs start a PDF import instead of the editor; other projects open only when the index
     * also exists in items.
     */
    fun openPage(index: Int) {
        AppLogger.logInfo("PageOrder onPageOpen: $index")

        if (!activity.isOfflineWithToast() && progressMain?.isVisible != true && index >= 0 && project.pages.size > index) {
            if (project.isRawPdf) {
                toolbarActivity?.importPdfWithDefaults(project, "page_order_screen")
            } else if (index < items.size) {
                // Marks that the editor now sits in front of this screen, which stops button
                // refreshes until it is cleared.
                inEditor = activity?.let { it !is ContainerActivity } ?: false

                // The editor gets a 1-based page number, plus a bridge script that moves to the
                // page's design id once it has loaded.
                val intent = activity?.newIntent<DesignEditorActivity>(
                    "argProject" to project.toJsonString(),
                    "argEditorCurrentPage" to index + 1,
                    "argOnEditorLoadedJsStringToRun" to "AppBridge.editor.call('page', 'move_to', {'design_id': ${items[index].id}} )"
                )

                // Inside a ContainerActivity the editor starts for a result with a shared-element
                // transition from ivPage. In any other host an editor already in the task is
                // reused and brought to the front.
                if (activity is ContainerActivity)
                    // If the activity or ivPage is gone, the elvis returns leave without starting
                    // anything.
                    startActivityForResult(
                        intent,
                        9100,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(activity ?: return, ivPage ?: return, project.encodedId).toBundle()
                    )
                else
                    startActivity(intent?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            }
        }
    }

    /**
     * Resize is another screen reporting through request code 9100 and gets the 1-based page
     * number.
     */
    fun resizePage() {
        AppLogger.logInfo("PageOrder onPageResize: $currentPage")

        if (currentPage >= 0 && project.pages.size > currentPage) {
            if (progressMain?.isVisible != true) {
                startActivityForResult(
                    activity?.newIntent<ResizeActivity>(
                        "argProject" to project.toJsonString(),
                        "argEditorCurrentPage" to currentPage + 1
                    ),
                    9100
                )
            }
        } else
            selectCurrentPage(0, true)
    }

    /**
     * Defaults to inserting after the selected page; the add tile passes -1 to mean after the last
     * page.
     */
    fun addPageAt(index: Int = currentPage + 1) {
        // Template projects cannot add pages before their restrictions have loaded.
        if ((project.isTemplateProject && restrictions.length() <= 0) || activity.isOfflineWithToast())
            return

        if (progressMain?.isVisible == true) return

        // Multi-page templates go through the template picker. An index outside project.pages
        // becomes -1: with 3 pages, index 3 (after the last) is sent as -1.
        if (restrictedTemplate?.isMultipage == true) {
            setProgressVisibility(View.VISIBLE)

            val validIndex = index.takeIf { projectIndex -> projectIndex >= 0 && project.pages.size > projectIndex } ?: -1
            startActivityForResult(activity?.newIntent<PickTemplateActivity>(
                "index" to validIndex,
                "argProject" to project.toJsonString(),
                "argRestrictions" to restrictions.toString(),
                "argRestrictedTemplate" to restrictedTemplate!!.toJsonString(),
                "argShowSet" to true,
                "argPickTemplateFlowType" to (if (activity is ContainerActivity)
                    PickTemplateFlow.ADD_PAGE
                else
                    PickTemplateFlow.EDITOR_ADD_PAGE)
            ), 9100)
        } else if (!isCompanyFlow) {
            // Without a multi-page template, outside the company flow, the editor opens with a
            // blank preview and a bridge script that adds a design of the same size and unit.
            setProgressVisibility(View.VISIBLE)

            // The new page copies its size from the last page when appending, and from the
            // selected page otherwise.
            val page = if (index < 0) project.pages.last() else project.pages[currentPage]
            // A page number is sent only for an index inside the project: with 3 pages, index 1
            // adds "'page_number': 2, ", while -1 or 3 leaves it out.
            val pageNumber = if (index >= 0 && project.pages.size > index) "'page_number': ${index + 1}, " else ""
            val intent = activity?.newIntent<DesignEditorActivity>(
                "argProject" to project.toJsonString(),
                "argEditorCurrentPage" to (currentPage + 1),
                "argPreviewBlankSize" to Size(page.width, page.height).toJsonString(),
                "argKeepPageOrderOpen" to true,
                "argOnEditorLoadedJsStringToRun" to "AppBridge.project.call('design', 'add', { $pageNumber'size' : {'width': ${page.width}, 'height': ${page.height}, 'unit': '${page.unit}'} });"
            )

            startActivityForResult(intent?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 9100)
        }
    }

    /**
     * Like openPage, but it also sets cmdShowAnimation and always starts for a result with the
     * shared-element transition; the caller checks the index.
     */
    open fun openAnimationEditor(index: Int) {
        inEditor = activity?.let { it !is ContainerActivity } ?: false

        val intent = activity?.newIntent<DesignEditorActivity>(
            "argProject" to project.toJsonString(),
            "argEditorCurrentPage" to index + 1,
            "argOnEditorLoadedJsStringToRun" to "AppBridge.editor.call('page', 'move_to', {'design_id': ${items[index].id}} )",
            "cmdShowAnimation" to true
        )

        startActivityForResult(
            intent,
            9100,
            ActivityOptionsCompat.makeSceneTransitionAnimation(activity ?: return, ivPage ?: return, project.encodedId).toBundle()
        )
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdUpdateCurrentPage" -> {
                if (event.project == project) {
                    val page = event.number
                    arguments?.putInt("argEditorCurrentPage", page)
                    if (event.flag == true)
                        selectCurrentPage(page - 1)
                }
            }
            "cmdDeleteProject" -> if (event.project == project) dismiss()
            "cmdHidePageOrderProgress" -> setProgressVisibility(View.GONE)
            "cmdOnTheFlyJpegIsNowThere" -> {
                if (event.string == project.encodedId) {
                    val pageIndex = items.indexOfFirst { event.delay == it.id }
                    if (pageIndex > -1) {
                        if (event.flag == false)
                            pendingPageIds.add(event.delay!!)

                        notifyItemChanged(toAdapterPosition(pageIndex))

                        // The large preview also reloads when the updated page is the selected
                        // one.
                        if (pageIndex == currentPage && isAttachedToActivity)
                            selectCurrentPage()
                    }
                }
            }
            "cmdFormatSelected" -> dismiss()
            "cmdUpdateProjectInPageOrder" -> {
                // The event's project instance replaces the held one and is written to the
                // arguments, so recreation starts from the update.
                if (event.project == project) {
                    project = event.project!!
                    arguments?.putJson("argProject", project)
                    notifyDataChanged()
                }
            }
            else -> toolbarActivity?.handleProjectEvent(event)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.fullscreen -> {
                // A project that needs a reload is fetched first, and this handler runs again once
                // it arrives. If the reload did not clear mustReload, an error shows instead, so
                // this repeats at most once per tap.
                if (project.mustReload) {
                    setProgressVisibility(View.VISIBLE)

                    refreshProject(andDo = {
                        setProgressVisibility(View.GONE)

                        if (project.mustReload)
                            toastError()
                        else
                            onOptionsItemSelected(item)
                    })
                } else {
                    startActivity(activity?.newIntent<ViewerActivity>(
                        "argProject" to project.toJsonString(),
                        "argRestrictions" to restrictions.toString(),
                        "argFullscreen" to true,
                        "first_page" to currentPage
                    ))
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Appends a blank Page as the add tile when the order is editable, then redraws the preview
     * for the current selection with the new list.
     */
    override fun setCachedItems(items: Collection<Page>) {
        var updatedItems = items

        if (updatedItems != null && isPageOrderEditable)
            updatedItems = updatedItems + Page()

        super.setCachedItems(updatedItems)

        selectCurrentPage()
    }

    /**
     * force first drops the project from the cache, so the load gets fresh data. A null result
     * keeps the current project, and andDo runs whether or not the load succeeded.
     */
    fun refreshProject(force: Boolean = false, andDo: (() -> Unit)? = null) {
        if (force)
            activity.removeFromCache(project, true, !isCompanyFlow)

        activity.loadProject(project.encodedId) {
            it?.let {
                this.project = it

                arguments?.putJson("argProject", project)

                activity.addToCache(project, true)
            }
            andDo?.invoke()
        }
    }

    /**
     * Out-of-range indexes and a detached fragment are ignored, so callers can pass currentPage ±
     * 1 without checks.
     */
    fun selectCurrentPage(index: Int = currentPage, fromImmediateUserAction: Boolean = false) {
        AppLogger.logInfo("PageOrder onPageSelect: $index")

        if (index < 0 || project.pages.size <= index || !isAttachedToActivity) return

        val prevPage = currentPage
        currentPage = index
        // The page actions that open other screens (change template) act on the selected page
        arguments?.putInt("argEditorCurrentPage", index + 1)

        // items can lag behind project.pages during loading; the selection and arguments are
        // updated even when the tile is not there yet.
        val item = items.getOrNull(index) ?: return

        tvPageFormat.text = item.getDisplayName(project, true)
        tvPage.text = ResourceHelper.formatInt(index + 1)
        tvStatus.isVisible = false

        // Applied to each preview request: no caching when the project asks for it, rounded 6 dp
        // corners, and a limit of half the screen width in landscape or half the height in
        // portrait, with the other size passed as 0.
        val modification: Recycler<*>.(RequestCreator) -> Unit = {
            if (project.noImageCache)
                it.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

            it.transform(RoundedBitmapTransformation(ResourceHelper.dpToPxInt(6)))
            it.limitSize(
                if (this@PageOrder.isLandscape) ResourceHelper.displayMetrics.widthPixels / 2 else 0,
                if (!this@PageOrder.isLandscape) ResourceHelper.displayMetrics.heightPixels / 2 else 0
            )
        }
        // The render callback reaches the fragment only through this weak reference, so a render
        // finishing after the fragment is gone changes nothing.
        val weakThis = WeakReference(this)

        if (project.isRawPdf) {
            activity?.let {
                BridgeUtils.prepareRender(
                    it,
                    project,
                    index,
                    ivPage,
                    onLoaded = { creator: RequestCreator -> weakThis.get()?.modification(creator) }
                )
            }
        } else if (pendingPageIds.contains(item.id)) {
            loadImage(R.drawable.ic_broken_image_gray_24dp, ivPage, modification = { _, it ->
                it.limitSize(ResourceHelper.displayMetrics.widthPixels / 2, 0)
            })
        } else {
            // The load callback shows the status text only if the page is still selected when the
            // image fails.
            loadImage(
                item.adjustSizePath("/877/"),
                ivPage,
                context = this,
                modification = modification,
                callback = { _, loaded ->
                    if (!loaded && index == currentPage)
                        tvStatus?.isVisible = true
                }
            )
        }

        if (!inEditor)
            refreshButtons(fromImmediateUserAction)

        // Both the new and the old tile are redrawn so the selection marker moves.
        notifyItemChanged(toAdapterPosition(index))
        if (index != prevPage) {
            notifyItemChanged(toAdapterPosition(prevPage))
        }
        // With the preview as a header, list positions are shifted by one.
        scrollTo(index + (if (hasHeader) 1 else 0))
    }

    /**
     * Raw PDFs only ever have page tiles (type 0); otherwise a Page with an empty projectId, such
     * as the blank add tile, gets type 1.
     */
    override fun getItemViewType(position: Int) = if (!project.isNotRawPdf || items[position].projectId.isNotEmpty()) 0 else 1

    override fun getLayoutRes(viewType: Int) = if (viewType == 1) R.layout.item_page_add else R.layout.item_page_order

    override val layoutId get() = R.layout.fragment_page_order

    override fun createDefaultViewHolder(view: View, viewType: Int): RecyclerViewHolder<Page> {
        return if (viewType == 1)
            AddPageViewHolder(view)
        else
            ViewHolder(view)
    }

    override val defaultScrollPosition get() = toAdapterPosition(currentPage)

    /**
     * A first tap on a tile selects it, a second tap on the selected tile opens it.
     */
    override fun onItemClick(v: View, position: Int) {
        if (position != currentPage) {
            selectCurrentPage(position, true)
        } else {
            openPage(position)
        }
    }

    /**
     * Binding a tile that is not the current one selects it.
     */
    override fun bindItemView(v: View, position: Int) {
        if (position != currentPage)
            selectCurrentPage(position, true)
    }

    override fun isPositionVisible(position: Int) = position == currentPage

    fun doInitialRefreshFromNetwork() = true

    fun isPullToRefreshEnabled() = false

    /**
     * The project's own page list, so setCachedItems and the reload after a 9100 result always
     * start from the current project order.
     */
    override val itemsCopy: List<Page> get() = project.pages

    fun getEmptyStateIcon() = -1


    /**
     * Checks each piece the screen depends on and starts a request only for those missing. Every
     * callback sets its flag and calls refreshWhenLoaded, so whichever finishes last shows the
     * pages. A failure sets error but still counts as loaded, so the screen never waits forever.
     */
    override fun refreshFromNetwork() {
        notifyDataChanged()

        var error = false
        var userLoaded = Dorderio.user != null
        var formatsLoaded = Cache.formats.isNotEmpty() && Cache.workspaces.isNotEmpty()
        var moreFormatSectionsLoaded = !isNonDefaultCompany || Cache.moreFormats.isNotEmpty()
        var restrictionsLoaded = !project.isTemplateProject || restrictions.length() > 0
        var templateLoaded = !project.hasTemplate || restrictedTemplate != null
        var projectLoaded = !project.mustReload
        // When formats had to be fetched, the page's format name shown earlier may have been
        // incomplete and is set again after success.
        val reloadFormatNameOnSuccess = !(formatsLoaded && moreFormatSectionsLoaded)

        // Runs after every callback but acts only when all flags are set and the fragment is still
        // attached.
        fun refreshWhenLoaded() {
            if (formatsLoaded && moreFormatSectionsLoaded && restrictionsLoaded && templateLoaded && projectLoaded && isAttachedToActivity) {
                setProgressVisibility(View.GONE)
                // The pages show once what they need is in
                setCachedItems(itemsCopy)

                if (error)
                    toastError()
                else if (!inEditor)
                    refreshButtons()

                updateDragAndDrop()

                // Makes sure a trailing item with id 0 is present as the add tile, because the
                // order may have become editable only once restrictions and template arrived.
                if (isPageOrderEditable) {
                    val lastItem = items.lastOrNull()

                    if (lastItem?.id != 0L)
                        addOrRemoveItem(items.size, Page())
                }

                if (reloadFormatNameOnSuccess && !error) {
                    tvPageFormat.text = items.getOrNull(currentPage)?.getDisplayName(project, true)
                }
            }
        }

        // Everything already cached: the grid fills right away. Otherwise the progress indicator
        // shows and the add and change-template buttons hide until the data is in.
        if (userLoaded && formatsLoaded && moreFormatSectionsLoaded && restrictionsLoaded && templateLoaded && projectLoaded) {
            refreshWhenLoaded()
        } else {
            setProgressVisibility(View.VISIBLE)
            bAdd.isVisible = false
            bChangeTemplate.isVisible = false
        }

        if (!userLoaded)
            activity.getUserDetails {
                // A finished request still counts as a failure if it left no user behind.
                if (Dorderio.user == null)
                    error = true
                userLoaded = true
                refreshWhenLoaded()
            }

        // With no formats at all the formats request runs; if only workspaces are missing, just
        // those are fetched.
        if (!formatsLoaded && Cache.formats.isEmpty())
            activity.getFormats {
                if (Cache.formats.isEmpty())
                    error = true
                formatsLoaded = true
                refreshWhenLoaded()
            }
        else if (!formatsLoaded)
            activity.getWorkspaces {
                if (Cache.workspaces.isEmpty())
                    error = true
                formatsLoaded = true
                refreshWhenLoaded()
            }

        if (!moreFormatSectionsLoaded)
            // Companies other than the default one also need the extra format sections, which are
            // loaded under a fixed company key.
            activity.getDorderioCompany("dorderio") {
                if (Cache.moreFormats.isEmpty())
                    error = true
                moreFormatSectionsLoaded = true
                refreshWhenLoaded()
            }

        if (!restrictionsLoaded)
            FirestarterK<JSONObject>(
                activity,
                "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(getActiveCompanyKey(), project.templateId),
                baseUrl = ServerUrls.apiBaseUrl()
            ) {
                // On failure the previous restrictions are kept; on success other listeners get
                // them along with the template id.
                restrictions = it.result ?: restrictions

                if (it.result == null)
                    error = true
                else
                    Event("cmdRestrictionsLoaded", data = restrictions, delay = project.templateId).post(0L)

                restrictionsLoaded = true
                refreshWhenLoaded()
            }

        if (!templateLoaded) {
            // The template request runs under the active company key first.
            FirestarterK<JSONObject>(
                activity,
                "brand/companies/%1\$s/templates/%2\$s".format(getActiveCompanyKey(), project.templateId),
                baseUrl = ServerUrls.apiBaseUrl()
            ) { result ->
                restrictedTemplate = result.result?.toString()?.fromJson(object : TypeToken<Design>() {})

                // If the template is not found under the active company, a non-default company
                // retries under the "dorderio" company key before giving up.
                if (restrictedTemplate == null && isNonDefaultCompany) {
                    FirestarterK<JSONObject>(
                        activity,
                        "brand/companies/%1\$s/templates/%2\$s".format("dorderio", project.templateId),
                        baseUrl = ServerUrls.apiBaseUrl()
                    ) {
                        restrictedTemplate = it.result?.toString()?.fromJson(object : TypeToken<Design>() {})

                        val template = restrictedTemplate
                        if (template == null)
                            error = true
                        else
                            Event("cmdRestrictedTemplateLoaded", template).post(0L)

                        templateLoaded = true
                        refreshWhenLoaded()
                    }
                } else {
                    val template = restrictedTemplate
                    if (template == null)
                        error = true
                    else
                        Event("cmdRestrictedTemplateLoaded", template).post(0L)

                    templateLoaded = true
                    refreshWhenLoaded()
                }
            }
        }

        if (!projectLoaded) {
            // Uses the project reload path, which also updates the arguments and the cache.
            refreshProject(andDo = {
                projectLoaded = true
                refreshWhenLoaded()
            })
        }
    }

    /**
     * All four drag directions are allowed because pages sit in a grid; swiping is disabled.
     */
    inner class DragAndDrop : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {
        var fromPosition = -1
        var toPosition = -1

        /**
         * Only page tiles can be dragged; the add tile has no drag directions.
         */
        override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return if (viewHolder is ViewHolder)
                super.getDragDirs(recyclerView, viewHolder)
            else
                0
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG)
                viewHolder.itemView.animate().setDuration(100L).scaleX(1.2f).scaleY(1.2f)
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {
        }

        /**
         * During a drag only the adapter is moved. fromPosition keeps the position of the first
         * move and toPosition the last target, and clearView uses both to save the whole gesture
         * as one move.
         */
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // No moves while a request is running, so the saved order cannot change under it.
            if (progressMain?.isVisible == true) return false

            val itemFromPosition = viewHolder.adapterPosition
            val toTargetPosition = target.adapterPosition

            if (fromPosition < 0)
                fromPosition = itemFromPosition

            // Dropping onto the add tile is refused, so it stays last.
            return if (viewHolder is ViewHolder && target is ViewHolder) {
                toPosition = toTargetPosition
                moveItem(itemFromPosition, toTargetPosition)
                true
            } else {
                false
            }
        }

        /**
         * Runs when the drag ends and turns the start and end positions into page indexes with
         * getSpanIndexOf. Nothing happens when they match or either is -1.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            try {
                super.clearView(recyclerView, viewHolder)

                val itemFromPosition = getSpanIndexOf(fromPosition)
                val toTargetPosition = getSpanIndexOf(toPosition)
                if (itemFromPosition != toTargetPosition && itemFromPosition > -1 && toTargetPosition > -1) {
                    Analytics.logEvent("Drag and drop pages")
                    setProgressVisibility(View.VISIBLE)

                    // Both lists get the same move. Moving index 0 to 2 in [A, B, C] removes A and
                    // inserts it at 2, giving [B, C, A].
                    project.pages.add(toTargetPosition, project.pages.removeAt(itemFromPosition))
                    items.add(toTargetPosition, items.removeAt(itemFromPosition))

                    // The server gets the complete page order as a list of ids, not a single move.
                    val jaOrder = JSONArray()

                    for (page in project.pages)
                        jaOrder.put(jo().put("id", page.id))

                    FirestarterK<JSONObject>(
                        activity,
                        "business/projects/%s".format(project.encodedId),
                        jo().put("pages", jaOrder).toRequestBody(),
                        ServerUrls.apiBaseUrl(),
                        method = MethodType.PATCH
                    ) { result ->
                        if (result.result == null) {
                            toastError()

                            // On failure the move is reversed with swapped indexes: removing at 2
                            // and inserting at 0 turns [B, C, A] back into [A, B, C].
                            project.pages.add(itemFromPosition, project.pages.removeAt(toTargetPosition))
                            items.add(itemFromPosition, items.removeAt(toTargetPosition))
                            notifyDataChanged()
                        }

                        setProgressVisibility(View.GONE)
                    }
                }
            } catch (e: Throwable) {
                AppLogger.logThrowable(6, e)

                this@PageOrder.toastResource(R.string.error)
            }

            // Reset so the next drag records its own starting position.
            fromPosition = -1
            toPosition = -1

            viewHolder.itemView.animate().setDuration(100L).scaleX(1f).scaleY(1f)
        }
    }

    /**
     * Only a response whose status is "success" counts; anything else shows an error and leaves
     * the lists unchanged.
     */
    open fun deleteDesign(page: Page) {
        FirestarterK<JSONObject>(
            activity,
            "business/projects/%1\$s/pages/%2\$s".format(project.encodedId, page.id),
            baseUrl = ServerUrls.apiBaseUrl(),
            method = MethodType.DELETE
        ) { result ->
            if (result.result?.optString("status") == "success") {
                val index = items.indexOf(page)
                project.pages.remove(page)
                remove(index)

                // Picks the next selection. With 3 pages, deleting index 2 leaves 2 pages, so 2 is
                // not below 2 and index 1 is selected; deleting index 0 keeps currentPage, which
                // now shows the former second page.
                if (index < project.pages.size) {
                    selectCurrentPage()
                } else if (index > 0) {
                    selectCurrentPage(index - 1, true)
                } else {
                    selectCurrentPage(0, true)
                }

                // The cached project is dropped and reloaded, so page data such as numbering comes
                // from the server.
                refreshProject(force = true)
            } else {
                toastError()
            }

            setProgressVisibility(View.GONE)
        }
    }

    /**
     * Asks the server for a copy based on the page's id; the local copy is cloned before the
     * request and gets the id from the response.
     */
    open fun duplicateDesign(index: Int, page: Page) {
        val body = jo().put("based_on", page.id).toRequestBody()
        val newPage = page.clone()

        FirestarterK<JSONObject>(activity, "business/projects/%s/pages".format(project.encodedId), body, ServerUrls.apiBaseUrl()) {
            // The new id may come back as "id" or as "design_id"; any other answer counts as a
            // failure.
            if (it.result?.has("id") == true || it.result?.has("design_id") == true) {
                var afterItemIndex = items.indexOf(page) + 1
                newPage.id = (it.result as JSONObject).let { json ->
                    if (json.has("id")) json.getLong("id") else json.getLong("design_id")
                }

                newPage.thumbnail = project.getPageImageUrl(newPage.id)

                // The insert position is clamped to project.pages.size, so a page missing from
                // items (indexOf -1, giving 0) or a trailing add tile cannot push it out of range.
                // Duplicating index 1 of 3 pages inserts at 2.
                if (afterItemIndex > project.pages.size) {
                    afterItemIndex = project.pages.size
                }

                project.pages.add(afterItemIndex, newPage)
                addOrRemoveItem(afterItemIndex, newPage)

                selectCurrentPage(afterItemIndex, true)
                refreshProject(force = true)
            } else {
                toastError()
            }

            setProgressVisibility(View.GONE)
        }
    }

    /**
     * A page tile showing the thumbnail, its 1-based number and, on the selected tile, the
     * selection marker and box.
     */
    inner class ViewHolder(v: View) : BaseItemHolder(v, true) {
        val previewCard: CardView = v.findViewById(R.id.flPreview)
        val pageImage: ImageView = v.findViewById(R.id.ivPage)
        val pageLabel: TextView = v.findViewById(R.id.tvPage)
        val selectedIcon: View = v.findViewById(R.id.ivSelected)
        val selectionBox: View = v.findViewById(R.id.vSelectionBox)

        init {
            // The first holder created after updateDragAndDrop shows the hint once its view is
            // laid out, and clears the flag so later holders do not.
            if (showcaseVisible) {
                showcaseVisible = false
                whenViewLaidOut(v) {
                    this@PageOrder.toastResource(R.string.long_press_and_drag_a_design_to_change_the_page_order)
                }
            }
        }

        override fun onItemBound(position: Int, item: Page) {
            // Passes the 1-based page number together with the page.
            project.cancelPendingPings(position + 1, item)
        }

        override fun bindItem(position: Int, item: Page) {
            val isSelected = position == currentPage
            selectedIcon.isVisible = isSelected
            selectionBox.isVisible = isSelected
            // The image loads once the tile has a size, and pages with a failed preview get the
            // broken-image icon.
            whenLaidOut(position) {
                if (item.id in pendingPageIds)
                    pageImage.setImageResource(R.drawable.ic_broken_image_gray_24dp)
                else
                    loadImageUrl(item.adjustSizePath("/877/"), pageImage, modification = {})
            }
            pageLabel.text = ResourceHelper.formatInt(position + 1)
        }
    }

    /**
     * The trailing add tile; it has no data to bind, and tapping it adds a page after the last
     * one.
     */
    inner class AddPageViewHolder(v: View) : BaseItemHolder(v, false) {
        init {
            pageOrder.button.appendPage.set(v)
            v.setOnClickListener { addPageAt(-1) }
        }

        override fun bindItem(position: Int, item: Page) {
        }
    }

    companion object {
        const val initialIndex = 0
    }
}
