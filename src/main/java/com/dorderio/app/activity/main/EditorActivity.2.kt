package com.dorderio.app.activity.main

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.RelativeLayout.ABOVE
import android.widget.RelativeLayout.ALIGN_LEFT
import android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM
import android.widget.RelativeLayout.ALIGN_PARENT_END
import android.widget.RelativeLayout.ALIGN_PARENT_LEFT
import android.widget.RelativeLayout.ALIGN_PARENT_RIGHT
import android.widget.RelativeLayout.ALIGN_RIGHT
import android.widget.RelativeLayout.ALIGN_START
import android.widget.RelativeLayout.ALIGN_TOP
import android.widget.RelativeLayout.BELOW
import android.widget.RelativeLayout.CENTER_HORIZONTAL
import android.widget.RelativeLayout.END_OF
import android.widget.RelativeLayout.LEFT_OF
import android.widget.RelativeLayout.RIGHT_OF
import android.widget.RelativeLayout.START_OF
import com.dorderio.app.Screen
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.applySystemUiVisibility
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.test.editor
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.createAlertCompat
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.view.ImageView
import com.dorderio.invitations.R
import layout.setTopMargin
import app.model.ElementActionItem
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton
import org.json.JSONObject
import ui.dimen
import ui.dp
import ui.drawable
import util.assignArgs
import util.logInfo

abstract class EditorActivity : RecyclerActivity<ElementActionItem>() {

    val pullOutState = PullOutState()

    var lastTranslation = 0

    lateinit var elementDict: JSONObject

    var pendingPickerQuery: String? = null

    var pendingAction2: (() -> Unit)? = null

    var anchorView: View? = null

    fun addToPullOut(screen: ScreenFragment, softInputMode: Int) {

        // Any existing anchor view is removed before the new pull-out screen is attached.
        if (anchorView != null)
            removeAnchorView()

        // The pull-out always starts collapsed and nested scrolling is unlocked before the new
        // screen is shown.
        setPullOutExpanded(false)
        Event("cmdToggleNestedScrollingLock", booleanValue = false).post(0)

        window.setSoftInputMode(softInputMode)
        // Only the text editor keeps a 96dp gap from the keyboard; every other pull-out screen
        // clears it to null.
        pullOutState.offsetFromKeyboard = if (screen.screen == Screen.PULL_OUT_TEXT_EDITOR) 96.dp else null
        logInfo("Adding fragment to pullOutPicker: ${screen.screenName}")
        // The restrictions travel as a JSON string, so elementDict must already be initialised or
        // this throws.
        screen.assignArgs().putString("argRestrictions", elementDict.toString())
        super.showScreen(screen, R.id.rlPullOutContainer, Transition.OPEN, false, false, true)
        applySystemUiVisibility()

        // If the pull-out is already on screen, its position is refreshed at once instead of
        // waiting for the next update.
        if (pullOutState.shown)
            updatePullOut(true, immediately = true)
    }

    open fun showTextPicker() {
        pendingPickerQuery = null
        val screenBefore = currentScreen?.screen
        val screen = Screen.PULL_OUT_TEXT_PICKER

        // Asking for the picker that is already showing toggles it: hidePullOutPicker is only
        // called in that case, and a new fragment is created only if it returns false.
        if (screenBefore != screen || !hidePullOutPicker()) {
            val fragment = screen.create()
            // The fragment is created now but only added through doWhenRunning.
            doWhenRunning {
                addToPullOut(fragment, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            }
        }
    }

    fun updatePullOutLayout() {
        // Does nothing when there is no anchor view or its params are not RelativeLayout params.
        val layoutParams = anchorView?.layoutParams as? RelativeLayout.LayoutParams ?: return

        // Landscape pins the anchor to the bottom beside the element actions bar. Portrait places
        // it above the bottom bar and beside the right bar. addRule replaces the previous START_OF
        // target.
        if (isLandscape) {
            layoutParams.addRule(ALIGN_PARENT_BOTTOM)
            layoutParams.removeRule(ABOVE)
            layoutParams.addRule(START_OF, R.id.rlElementActionsBar)
        } else {
            layoutParams.removeRule(ALIGN_PARENT_BOTTOM)
            layoutParams.addRule(ABOVE, R.id.llEditorBottomBar)
            layoutParams.addRule(START_OF, R.id.llEditorRightBar)
        }
    }

    /**
     * Each tab and button exists twice, with suffix P for portrait and L for landscape. The
     * inactive copy loses its content description, and the editor handles are pointed at the
     * active copy.
     */
    fun updateEditorLayout() {
        val rlElementActionsBar = findViewById<RelativeLayout>(R.id.rlElementActionsBar)
        val rlElementActionBarParams = rlElementActionsBar.layoutParams as RelativeLayout.LayoutParams
        val rvParams = rv.layoutParams as RelativeLayout.LayoutParams
        val vActionsFadeLeftParams = findViewById<View>(R.id.vActionsFadeLeft).layoutParams as RelativeLayout.LayoutParams
        val vActionsFadeRightParams = findViewById<View>(R.id.vActionsFadeRight).layoutParams as RelativeLayout.LayoutParams
        val ivScrollHintLeftParams = findViewById<ImageView>(R.id.ivScrollHintLeft).layoutParams as RelativeLayout.LayoutParams
        val ivScrollHintRightParams = findViewById<ImageView>(R.id.ivScrollHintRight).layoutParams as RelativeLayout.LayoutParams

        editor.toolMenu.addNew.set(findViewById<FrameLayout>(R.id.bAdd))
        editor.toolMenu.scrollStart.set(findViewById<ImageView>(R.id.ivScrollHintLeft))
        editor.toolMenu.scrollEnd.set(findViewById<ImageView>(R.id.ivScrollHintRight))
        editor.button.closePicker.set(findViewById<ImageView>(R.id.bClose))
        editor.button.expandCollapse.set(findViewById<ImageView>(R.id.ivExpandChevron))

        if (!isLandscape) {
            findViewById<RelativeLayout>(R.id.bElementsL).contentDescription = null
            editor.tabBar.elements.set(findViewById<FrameLayout>(R.id.bElementsP))

            findViewById<RelativeLayout>(R.id.bImagesL).contentDescription = null
            editor.tabBar.images.set(findViewById<FrameLayout>(R.id.bImagesP))

            findViewById<RelativeLayout>(R.id.bTextsL).contentDescription = null
            editor.tabBar.text.set(findViewById<FrameLayout>(R.id.bTextsP))

            findViewById<RelativeLayout>(R.id.bVideosL).contentDescription = null
            editor.tabBar.videos.set(findViewById<FrameLayout>(R.id.bVideosP))

            findViewById<RelativeLayout>(R.id.bPagesL).contentDescription = null
            editor.tabBar.pages.set(findViewById<FrameLayout>(R.id.bPagesP))

            findViewById<ImageView>(R.id.bAnimationL).contentDescription = null
            editor.tabBar.animations.set(findViewById<ImageView>(R.id.bAnimationP))

            findViewById<ImageView>(R.id.bLayersL).contentDescription = null
            editor.tabBar.layers.set(findViewById<ImageView>(R.id.bLayersP))

            findViewById<ImageView>(R.id.bShareL).contentDescription = null
            editor.button.export.set(findViewById<ImageView>(R.id.bShareP))

            findViewById<ImageView>(R.id.bDownloadL).contentDescription = null
            editor.button.download.set(findViewById<ImageView>(R.id.bDownloadP))

            findViewById<ImageView>(R.id.bMoreL).contentDescription = null
            editor.button.options.set(findViewById<ImageView>(R.id.bMoreP))

            findViewById<ImageView>(R.id.bUndoL).contentDescription = null
            editor.button.undo.set(findViewById<ImageView>(R.id.bUndoP))

            findViewById<ImageView>(R.id.bRedoL).contentDescription = null
            editor.button.redo.set(findViewById<ImageView>(R.id.bRedoP))

            if (isDraggingElements)
                setOrientation(true)

            // currentScreen may be null, in which case both comparisons are false and the tabs
            // stay visible unless elements are being dragged.
            val hideBottomTabs = isDraggingElements || (currentScreen?.screen.let { it == Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT || it == Screen.PULL_OUT_ANIMATIONS })
            findViewById<LinearLayout>(R.id.llEditorBottomBar).visibility = if (hideBottomTabs) View.GONE else View.VISIBLE
            // The top bar is hidden while dragging, while the pull-out is both expanded and
            // fullscreen, or while a panel fragment is open.
            findViewById<RelativeLayout>(R.id.rlEditorTopBar).visibility = if (isDraggingElements || (pullOutState.expanded && pullOutState.fullscreen) || panelFragment != null) View.GONE else View.VISIBLE
            findViewById<LinearLayout>(R.id.llEditorRightBar).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlEditorLeftBar).visibility = View.GONE

            rlElementActionBarParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            rlElementActionBarParams.height = dimen(R.dimen.editor_bar_size)

            rlElementActionsBar.elevation = findViewById<LinearLayout>(R.id.llEditorBottomBar).elevation

            // The list sits beside the add button in portrait and below it in landscape; each
            // branch clears the other's rule.
            rvParams.removeRule(BELOW)
            rvParams.addRule(END_OF, R.id.bAdd)

            rv.requestLayout()

            // A MATCH_PARENT width means the fade was laid out horizontally, so its thickness
            // moves to the width. Example: width MATCH_PARENT and height 24px become width 24px
            // and height MATCH_PARENT.
            vActionsFadeLeftParams.run {
                if (width == ViewGroup.LayoutParams.MATCH_PARENT)
                    width = height

                height = ViewGroup.LayoutParams.MATCH_PARENT
                removeRule(ALIGN_TOP)
                addRule(ALIGN_START, R.id.rv)
            }

            findViewById<View>(R.id.vActionsFadeLeft).background = drawable(this, R.drawable.gradient_left)

            vActionsFadeRightParams.run {
                if (width == ViewGroup.LayoutParams.MATCH_PARENT)
                    width = height

                height = ViewGroup.LayoutParams.MATCH_PARENT
            }

            findViewById<View>(R.id.vActionsFadeRight).background = drawable(this, R.drawable.gradient_right)

            ivScrollHintLeftParams.run {
                topMargin = 11.dp
                removeRule(CENTER_HORIZONTAL)
                addRule(ALIGN_START, R.id.rv)
            }

            findViewById<ImageView>(R.id.ivScrollHintLeft).setImageResource(R.drawable.ic_keyboard_arrow_start_24dp)

            ivScrollHintRightParams.run {
                topMargin = 11.dp
                removeRule(CENTER_HORIZONTAL)
                removeRule(ALIGN_PARENT_BOTTOM)
                addRule(ALIGN_PARENT_END)
            }

            findViewById<ImageView>(R.id.ivScrollHintRight).setImageResource(R.drawable.ic_keyboard_arrow_end_24dp)

            // These loading bars may be missing from the layout, so each lookup is null-safe.
            findViewById<FrameLayout>(R.id.flTopLoadingBar)?.visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.flBottomLoadingBar)?.visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.flLeftLoadingBar)?.visibility = View.GONE
            findViewById<FrameLayout>(R.id.flRightLoadingBar)?.visibility = View.GONE
        }
        else {
            findViewById<FrameLayout>(R.id.bElementsP).contentDescription = null
            editor.tabBar.elements.set(findViewById<RelativeLayout>(R.id.bElementsL))

            findViewById<FrameLayout>(R.id.bImagesP).contentDescription = null
            editor.tabBar.images.set(findViewById<RelativeLayout>(R.id.bImagesL))

            findViewById<FrameLayout>(R.id.bTextsP).contentDescription = null
            editor.tabBar.text.set(findViewById<RelativeLayout>(R.id.bTextsL))

            findViewById<FrameLayout>(R.id.bVideosP).contentDescription = null
            editor.tabBar.videos.set(findViewById<RelativeLayout>(R.id.bVideosL))

            findViewById<FrameLayout>(R.id.bPagesP).contentDescription = null
            editor.tabBar.pages.set(findViewById<RelativeLayout>(R.id.bPagesL))

            findViewById<ImageView>(R.id.bAnimationP).contentDescription = null
            editor.tabBar.animations.set(findViewById<ImageView>(R.id.bAnimationL))

            findViewById<ImageView>(R.id.bLayersP).contentDescription = null
            editor.tabBar.layers.set(findViewById<ImageView>(R.id.bLayersL))

            findViewById<ImageView>(R.id.bShareP).contentDescription = null
            editor.button.export.set(findViewById<ImageView>(R.id.bShareL))

            findViewById<ImageView>(R.id.bDownloadP).contentDescription = null
            editor.button.download.set(findViewById<ImageView>(R.id.bDownloadL))

            findViewById<ImageView>(R.id.bMoreP).contentDescription = null
            editor.button.options.set(findViewById<ImageView>(R.id.bMoreL))

            findViewById<ImageView>(R.id.bUndoP).contentDescription = null
            editor.button.undo.set(findViewById<ImageView>(R.id.bUndoL))

            findViewById<ImageView>(R.id.bRedoP).contentDescription = null
            editor.button.redo.set(findViewById<ImageView>(R.id.bRedoL))

            if (isDraggingElements)
                setOrientation(false)

            findViewById<LinearLayout>(R.id.llEditorBottomBar).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlEditorTopBar).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llEditorRightBar).visibility = if (!isDraggingElements && currentScreen?.screen != Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT && currentScreen?.screen != Screen.PULL_OUT_ANIMATIONS) View.VISIBLE else View.GONE
            findViewById<RelativeLayout>(R.id.rlEditorLeftBar).visibility = if (isDraggingElements || (pullOutState.expanded && pullOutState.fullscreen) || panelFragment != null) View.GONE else View.VISIBLE

            rlElementActionBarParams.width = dimen(R.dimen.editor_bar_size)
            rlElementActionBarParams.height = ViewGroup.LayoutParams.MATCH_PARENT

            rlElementActionsBar.elevation = findViewById<LinearLayout>(R.id.llEditorRightBar).elevation

            // LEFT_OF, RIGHT_OF and END_OF are all cleared so that BELOW alone places the list
            // under the add button.
            rvParams.removeRule(LEFT_OF)
            rvParams.removeRule(RIGHT_OF)
            rvParams.removeRule(END_OF)
            rvParams.addRule(BELOW, R.id.bAdd)

            rv.requestLayout()

            // Mirrors the portrait swap: a MATCH_PARENT height means the fade was vertical, so its
            // width becomes the height.
            vActionsFadeLeftParams.run {
                if (height == ViewGroup.LayoutParams.MATCH_PARENT)
                    height = width

                width = ViewGroup.LayoutParams.MATCH_PARENT
                removeRule(ALIGN_LEFT)
                removeRule(ALIGN_RIGHT)
                removeRule(ALIGN_START)
                addRule(ALIGN_TOP, R.id.rv)
            }

            findViewById<View>(R.id.vActionsFadeLeft).background = drawable(this, R.drawable.gradient_top)

            vActionsFadeRightParams.run {
                if (height == ViewGroup.LayoutParams.MATCH_PARENT)
                    height = width

                width = ViewGroup.LayoutParams.MATCH_PARENT
            }

            findViewById<View>(R.id.vActionsFadeRight).background = drawable(this, R.drawable.gradient_bottom)

            ivScrollHintLeftParams.run {
                topMargin = 0
                addRule(CENTER_HORIZONTAL)
                removeRule(ALIGN_LEFT)
                removeRule(ALIGN_RIGHT)
                removeRule(ALIGN_START)
            }

            findViewById<ImageView>(R.id.ivScrollHintLeft).setImageResource(R.drawable.ic_keyboard_arrow_up_24dp)

            ivScrollHintRightParams.run {
                topMargin = 0
                addRule(CENTER_HORIZONTAL)
                removeRule(ALIGN_PARENT_LEFT)
                removeRule(ALIGN_PARENT_RIGHT)
                removeRule(ALIGN_PARENT_END)
                addRule(ALIGN_PARENT_BOTTOM)
            }

            findViewById<ImageView>(R.id.ivScrollHintRight).setImageResource(R.drawable.ic_keyboard_arrow_down_24dp)

            findViewById<FrameLayout>(R.id.flTopLoadingBar)?.visibility = View.GONE
            findViewById<FrameLayout>(R.id.flBottomLoadingBar)?.visibility = View.GONE
            findViewById<FrameLayout>(R.id.flLeftLoadingBar)?.visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.flRightLoadingBar)?.visibility = View.VISIBLE
        }

        // Only when the action bar is taller than the last translation, so the margin is always
        // positive. Example: actionBarHeight 56 and lastTranslation 16 give a top margin of 20;
        // otherwise the existing margin is left as it is.
        if (ToolbarActivity.actionBarHeight > lastTranslation)
            toolbar?.apply {
                setTopMargin((ToolbarActivity.actionBarHeight - lastTranslation) / 2)
                requestLayout()
            }

        // Runs after the bars are rearranged so the anchor follows the bars of the current
        // orientation.
        updatePullOutLayout()
    }

    open fun showVideoPicker() {
        // Same toggle as the text picker: a repeat request hides the video picker instead of
        // reopening it.
        if (currentScreen?.screen != Screen.PULL_OUT_VIDEO_PICKER || !hidePullOutPicker())
            openVideoPicker(null, null, false)
    }

    override fun setCachedItems(items: Collection<ElementActionItem>?) {
        // The add button is hidden for pages and for video parts that don't allow adding parts
        findViewById<FrameLayout>(R.id.bAdd).visibility =
                if (items?.any { it.element.type == ElementType.page || (it.element.type == ElementType.videoPart && it.element.applicableActions.none { it.type == ElementActionType.PartAdd }) } ?: false)
                    View.GONE
                else
                    View.VISIBLE

        // A null list matches nothing, so the add button is shown. One matching item is enough to
        // hide it.
        super.setCachedItems(items)
    }

    /**
     * A null message falls back to the default prompt. onOk runs only on yes; no just dismisses
     * the alert.
     */
    fun confirmFinishEditing(message: Int?, onOk: () -> Unit) {
        createAlertCompat(message ?: R.string.finish_editing_and_go_back_q) {
            yesButton { onOk() }
            noButton { }
        }.showAlertWithButtonDescriptions()
    }

    /**
     * Reads from elementDict, so it must not be called before elementDict is initialised.
     */
    fun hasRestriction(key: String): Boolean =
            elementDict.getBooleanOrTrue(key)

}
