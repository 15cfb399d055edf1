/*
 * Adapts the page-order screen to a pull-out panel. It hides the options strip, pins the page list
 * and lock icon to the bottom, and arranges the two panes side by side or stacked depending on
 * orientation. Delete and duplicate are sent to the editor as JavaScript strings inside posted
 * events, and the animation editor is opened the same way. After the base class refreshes its
 * buttons, each visible button is mirrored as an element action item in a posted menu event.
 * Choices made in that menu come back through onEventMainThread and are routed to the page
 * operations.
 */
package app.editor

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.isVisible
import app.core.FragmentUtils
import app.model.ElementActionItem
import app.model.Page
import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.PageOrder
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.core.view.ImageView
import com.dorderio.invitations.R

class PullOutPageOrderFragment : PageOrder() {
  override val screen = Screen.PULL_OUT_PAGE_ORDER

  override fun restoreInstanceState(savedInstanceState: Bundle?) {
    // The options strip is hidden before the base class restores its state.
    view!!.findViewById<View>(R.id.svOptions).visibility = View.GONE
    super.restoreInstanceState(savedInstanceState)

    // With the strip gone, the list no longer sits above it and is anchored to the parent's bottom
    // instead; the lock icon gets the same change below.
    val lp = recyclerView.layoutParams as RelativeLayout.LayoutParams
    lp.removeRule(RelativeLayout.ABOVE)
    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

    view!!.findViewById<ImageView>(R.id.ivPageOrderUnlocked).layoutParams.apply {
      this as RelativeLayout.LayoutParams
      removeRule(RelativeLayout.ABOVE)
      addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
    }

    // Uses the base class's current orientation so the first layout matches the device before any
    // configuration change arrives.
    applyOrientationLayout(isLandscape)
  }

  override fun deleteDesign(page: Page) {
    // The page id goes into the script without quotes; the silent and quiet flags are passed to
    // the editor's remove call.
    Event("cmdEditorRunJs", "AppBridge.project.call('design', 'remove', {'design_id': ${page.id}, 'silent': true, 'quiet': true} );").post(0)
  }

  override fun duplicateDesign(position: Int, page: Page) {
    Event("cmdEditorRunJs", "AppBridge.project.call('design', 'copy', {'design_id': ${page.id}} );").post(0)
  }

  override fun openAnimationEditor(pageIndex: Int) {
    // The event carries a one-based number, so the page at index 0 is sent as 1.
    Event("cmdShowAnimation", pageIndex + 1).post(0)
  }

  override fun refreshButtons(hasExtraItems: Boolean, quiet: Boolean) {
    super.refreshButtons(hasExtraItems, quiet)
    // One page-typed element is shared by every action item built below.
    val page = EditorElement(ElementType.page.name, ElementType.page)
    val items = mutableListOf<ElementActionItem>()
    // Items are added only for visible buttons, in this fixed order: add, delete, duplicate,
    // resize, template, animation.
    if (view!!.findViewById<LinearLayout>(R.id.bAdd).isVisible)
      items += ElementActionItem(activity, ElementActionType.PageAdd, page)
    if (view!!.findViewById<LinearLayout>(R.id.bDelete).isVisible)
      items += ElementActionItem(activity, ElementActionType.PageDelete, page)
    if (view!!.findViewById<LinearLayout>(R.id.bDuplicate).isVisible)
      items += ElementActionItem(activity, ElementActionType.PageDuplicate, page)
    if (view!!.findViewById<LinearLayout>(R.id.bResize).isVisible)
      items += ElementActionItem(activity, ElementActionType.PageResize, page)
    if (view!!.findViewById<LinearLayout>(R.id.bChangeTemplate).isVisible)
      items += ElementActionItem(activity, ElementActionType.PageChangeTemplate, page)
    if (view!!.findViewById<LinearLayout>(R.id.bAnimation).isVisible)
      items += ElementActionItem(activity, ElementActionType.PageAnimation, page)

    // The list is posted even when empty, but only if not quiet and the fragment is attached and
    // resumed.
    if (!quiet && FragmentUtils.isAttached(this) && isResumed)
      Event("cmdShowElementActions", data = items, flag = hasExtraItems).post(0)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    // The panes are rearranged from the new configuration before the base class handles it.
    applyOrientationLayout(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    super.onConfigurationChanged(newConfig)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onEventMainThread(event: Event) {
    when {
      // Action types not handled here, and every event arriving while the fragment is detached,
      // fall through to the base handler.
      event.command == "cmdElementActionSelected" && FragmentUtils.isAttached(this) -> when (event.data as ElementActionType) {
        ElementActionType.PageAdd -> addPageAt()
        ElementActionType.PageDelete -> onPageDelete()
        ElementActionType.PageDuplicate -> onPageDuplicate()
        ElementActionType.PageResize -> resizePage()
        ElementActionType.PageChangeTemplate -> onPageChangeTemplate()
        ElementActionType.PageAnimation -> onPageAnimation()
        else -> super.onEventMainThread(event)
      }
      else -> super.onEventMainThread(event)
    }
  }

  private fun applyOrientationLayout(landscape: Boolean) {
    // The shadow shows only in landscape, where the list is placed below it.
    view!!.findViewById<View>(R.id.vShadow).isVisible = landscape

    val lpCurrentPage = view!!.findViewById<RelativeLayout>(R.id.rlCurrentPage).layoutParams as LinearLayout.LayoutParams
    val lpPages = view!!.findViewById<RelativeLayout>(R.id.rlPages).layoutParams as LinearLayout.LayoutParams
    val lpRecyclerView = recyclerView.layoutParams as RelativeLayout.LayoutParams

    if (landscape) {
      // In landscape both panes get zero width and full height, so they sit side by side in a
      // horizontal root; portrait swaps the two dimensions for a vertical stack.
      lpCurrentPage.width = 0
      lpCurrentPage.height = LinearLayout.LayoutParams.MATCH_PARENT
      lpPages.width = 0
      lpPages.height = LinearLayout.LayoutParams.MATCH_PARENT

      lpRecyclerView.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
      lpRecyclerView.addRule(RelativeLayout.BELOW, R.id.vShadow)
    } else {
      lpCurrentPage.width = LinearLayout.LayoutParams.MATCH_PARENT
      lpCurrentPage.height = 0
      lpPages.width = LinearLayout.LayoutParams.MATCH_PARENT
      lpPages.height = 0

      // In portrait the shadow is hidden, so the list drops its rule to sit below the shadow and
      // aligns to the parent's top.
      lpRecyclerView.removeRule(RelativeLayout.BELOW)
      lpRecyclerView.addRule(RelativeLayout.ALIGN_PARENT_TOP)
    }

    // The root orientation must match the zeroed dimension set above, or the panes collapse.
    view!!.findViewById<LinearLayout>(R.id.llRoot).orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL

    // Applies the changed layout params.
    view!!.findViewById<RelativeLayout>(R.id.rlPages).requestLayout()
  }
}
