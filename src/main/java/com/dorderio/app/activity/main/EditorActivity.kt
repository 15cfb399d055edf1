/*
 * Runs an editor screen that shows the actions of the selected canvas elements as a scrolling tool
 * menu, and hosts picker fragments in a pull-out panel beneath a collapsing app bar. A selection
 * arrives as an event or a direct call and passes through selectElements into elements and
 * selectedElements. getApplicableActionsForElements turns those into ElementActionItem rows, and a
 * tap on a row goes to processElementAction. That method opens the layers panel, shows a balloon
 * of sub-actions, or hands the action to the subclass through moveElementTo. togglePullOutPicker
 * sizes the app bar and pull-out wrapper from the coordinator's measured height and records the
 * outcome in PullOutState, which the scroll behaviour, keyboard observers and back handling read.
 * Most controls exist twice, with an L suffix for landscape and a P suffix for portrait, and
 * updateEditorLayout wires up whichever set matches the current orientation.
 */
package com.dorderio.app.activity.main

import app.model.ElementActionItem
import android.animation.Animator
import android.annotation.SuppressLint
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentContainerView
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.test.editor
import com.dorderio.app.utilities.youTubeVideoId
import com.dorderio.app.widget.NestedScrollViewBehavior
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.fadeIn
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.toTestId
import com.dorderio.invitations.R
import app.core.DebugLog
import app.core.LayoutListenerCleaner
import app.core.htmlSpanned
import app.core.logThrowable
import app.core.openInBrowser
import app.core.stackTraceString
import it.beppi.balloonpopuplibrary.BalloonPopup
import org.json.JSONObject
import de.greenrobot.event.EventBus
import app.display.accentColor
import app.display.hexColor
import app.display.hideKeyboard
import app.display.resString
import java.util.Queue
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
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
import com.dorderio.app.utilities.applySystemUiVisibility
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.createAlertCompat
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.setTopMargin
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton
import app.display.dimen
import app.display.dp
import app.display.drawable
import app.core.assignArgs
import app.core.logInfo
import android.text.Spanned
import android.widget.EditText
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.utilities.tintDrawableOrDefault
import app.core.ensureArguments
import app.core.fromHtmlCompat
import app.core.logException
import app.core.setImageTint
import com.dorderio.core.util.withArgs
import app.display.ResourceHelper
import com.dorderio.app.model.TextSettings
import com.dorderio.core.base.runAfterDelay
import app.core.isShown
import android.graphics.Rect
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.util.containsMatch
import com.dorderio.app.fragments.editor.RestrictedContentType
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.base.hideView
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.showView
import com.dorderio.core.util.TapTargetAction
import com.dorderio.core.util.addLayoutListener
import app.core.args
import com.dorderio.core.util.getStackTraceString
import app.core.logVerbose
import com.dorderio.app.utilities.putFamily
import app.core.putInt
import com.dorderio.app.utilities.putText
import app.tutorial.showShowcase
import app.tutorial.radiusDp
import com.dorderio.core.util.toast
import app.tutorial.showcaseTarget
import app.core.setArgs
import app.display.getResString
import app.display.hideKeyboardForContext
import app.display.isArcDevice
import app.core.isInMultiWindow
import kotlinx.android.synthetic.main.activity_editor.*
import com.dorderio.core.util.setScrollOffset
import com.dorderio.core.util.toRoundedInt
import java.util.ArrayDeque
import app.callbacks2.Analytics
import android.app.Activity
import android.content.Intent
import androidx.core.view.isVisible
import com.dorderio.core.util.onGlobalLayout
import app.display.dpToPx
import app.display.getPrimaryIconColor
import app.display.getSecondaryIconColor
import app.display.pxToDp
import app.tutorial.createTapTarget
import app.tutorial.shouldShowShowcase
import kotlin.math.max
import kotlin.math.min
import android.graphics.Point
import android.content.res.Configuration
import android.os.Bundle
import androidx.core.view.ViewCompat
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.showCompanyLogo
import com.dorderio.core.util.setToastOnLongClick
import com.dorderio.core.util.isLongAspectScreen
import app.listeners.ActivityTouchListener
import app.core.log
import app.ui.BottomInsetsListener
import app.ui.EditorBottomClickListener
import app.ui.EditorMenuClickListener
import app.ui.EditorToolbarClickListener
import app.ui.EditorTouchListener
import app.ui.FullscreenVisibilityListener
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.animation.OvershootInterpolator
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.handleGlobalEvent
import com.dorderio.app.utilities.showLicenseError
import com.dorderio.core.base.fadeOut
import com.dorderio.core.base.runAfterLayout
import com.dorderio.core.util.union
import com.google.android.material.appbar.AppBarLayout
import app.core.report
import app.tutorial.showcase
import com.dorderio.app.model.FontSettings
import org.json.JSONException
import app.display.dpToPxInt
import com.dorderio.core.util.setOverlayHeight
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.widget.ArrayAdapter
import com.dorderio.core.util.inflate
import com.dorderio.core.util.toKey
import java.util.Locale

/**
 * Rows of the tool menu are ElementActionItem values bound by ElementActionViewHolder. Subclasses
 * supply the canvas side through the abstract members near the end: undo and redo, element moves,
 * panel and pull-out fragments, and whether elements are being dragged.
 */
abstract class EditorActivity : RecyclerActivity<ElementActionItem>() {
    companion object {
        /**
         * Default index handed to moveElementTo as its target position, and carried as the number
         * of the cmdElementActionSelected event.
         */
        const val DEFAULT_ACTION_INDEX = 0
    }

    var pendingLoadMyFile: (() -> Unit)? = null
    /**
     * Text of the element opened in the text editor or font picker; clearSelection empties it.
     */
    var pendingText = ""
    val pendingActions: Queue<String> = ConcurrentLinkedQueue()
    var pendingPictureId = 0
    var pendingSvgId = 0
    /**
     * Query the last picker was opened with; showElementEditor stores the element's id here and
     * showTextPicker clears it.
     */
    var pendingPickerQuery: String? = null
    var pendingPickerTitle: String? = null
    /**
     * Most recently processed action. getApplicableActionsForElements uses it to run the same
     * action again when another element is selected, and resetActiveAction clears it.
     */
    var lastActionItem: ElementActionItem? = null
    /**
     * Balloon popups of sub-actions keyed by their parent action. The weak keys let an entry go
     * once its item is no longer referenced elsewhere, and dismissBalloonPopups synchronizes on
     * this map while walking it.
     */
    val actionPopups: MutableMap<ElementActionItem, BalloonPopup> = WeakHashMap()
    var secondaryToolsId: Int = 0
    /**
     * Receives the chosen colour, either from the cmdColorSelected event or from the activity
     * result with request code 9103.
     */
    var colorCallback: ((Int) -> Unit)? = null
    /**
     * Tray of secondary tools added to rlEditorView; its tag holds the id it was opened with, and
     * it is null when no tray is open.
     */
    var anchorView: View? = null
    /**
     * Scale pulse running on the recycler view; toggleToolMenu cancels it before each change so
     * two pulses never overlap.
     */
    var currentAnimator: Animator? = null
    var isHidden = false
    var isClosingPanel = false
    /**
     * Elements the tool menu currently acts on. The cmdSelectElements handler can set it to the
     * raw event list while selectedElements holds their roots, so the two lists may differ.
     */
    var elements: List<EditorElement> = mutableListOf()
    var selectedElement: EditorElement? = null
    var selectedElements: List<EditorElement> = mutableListOf()
    var toolMenuVisible = false
    var elementDict = JSONObject()
    val textWatchers = mutableListOf<TextWatcher>()
    /**
     * cmdSelectElements sets this just before calling selectElementSet, so selectElements only
     * resets it and skips its own work. The handler then builds the actions and shows the menu
     * itself.
     */
    var isDirty = false // Skips the next selection once
    @JvmField
    var blockAutoHide = false
    /** The tool menu index of the action in progress, -1 when there is none. */
    @JvmField
    var pendingActionIndex = -1
    /**
     * Set by showVideoPicker; it is true only when the caller passed youTube = true, and false for
     * null.
     */
    var isYouTube = false


    /**
     * Shared state of the pull-out. It is written by togglePullOutPicker, setAppBarExpanded,
     * setPullOutLocked and onOffsetChanged, and read by the NestedScrollViewBehavior it is passed
     * to.
     */
    val pullOutState = PullOutState()

    /**
     * Preference key that records whether the pages showcase has been shown;
     * showcasePagesAndExport passes it to showShowcase.
     */
    val showcasePrefsKey = R.string.prefsShowcaseEditorPages

    /**
     * A null element becomes an empty list, which clears the selection; fromUser is passed on as
     * scrollToTools.
     */
    fun selectElement(element: EditorElement?, fromUser: Boolean = false) {
        selectElements(listOfNotNull(element), fromUser)
    }

    /**
     * Runs one tool menu action. toolMenuActionIndex is the row position used to find the anchor
     * and to remember the pending action, parentActionItem is set when a sub-action of a balloon
     * is run, and view, when given, anchors the balloon directly.
     */
    fun processElementAction(
        actionItem: ElementActionItem,
        toolMenuActionIndex: Int,
        parentActionItem: ElementActionItem? = null,
        view: View? = null,
        index: Int = DEFAULT_ACTION_INDEX,
        fromUser: Boolean = false
    ) {
        // Picks the elements to act on. A page or video part acts only on itself, Delete keeps the
        // elements that permit deletion, Layers and ManageLayers take all elements, and any other
        // type keeps the elements that offer it at the top level or as a child. For example, with
        // an image and a text selected and a TextFont action, only the text stays if only it
        // offers TextFont.
        val elementsToEdit =
            if (actionItem.editorElement.type == ElementType.page || actionItem.editorElement.type == ElementType.videoPart)
                listOf(actionItem.editorElement)
            else when (actionItem.type) {
                ElementActionType.Delete -> elements.filter { it.permitted("element_deletion") }
                ElementActionType.Layers, ElementActionType.ManageLayers -> elements
                else -> elements.filter { element ->
                    element.applicableActions
                        .any { it.type == actionItem.type || it.children.any { sub -> sub.type == actionItem.type } }
                }
            }

        // With nothing to act on, the method returns before recording lastActionItem or posting
        // any event.
        if (elementsToEdit.isEmpty()) return

        // Each part of the log line gets its own colour
        val texts = arrayOf(actionItem.editorElement.type.name, actionItem.editorElement.id, actionItem.index.toString())
        // Only the first three colours are used, one for each entry of texts.
        val colors = arrayOf(
            "#90CAF9", "salmon", "#FFC300", "#DAF7A6", "#FF5733", "#C6FF00", "#F9A825", "#546E7A", "#0288D1"
        )
        // Logs the element type, element id and action index, each wrapped in its own HTML font
        // tag.
        DebugLog.log(texts.mapIndexed { i, text -> "<font color='${colors[i]}'>$text</font>" }.joinToString(" "), null)

        // Recorded before the action runs, so a nested call made by a balloon row or by the
        // moveElementTo callback overwrites both values.
        lastActionItem = actionItem
        pendingActionIndex = toolMenuActionIndex

        var consumed: Boolean

        when (actionItem.type) {
            // consumed is false when showLayers opens nothing, either because a panel is already
            // open or because the subclass returns no pull-out fragment.
            ElementActionType.Layers, ElementActionType.ManageLayers -> {
                consumed = showLayers(false)
            }

            // These grouped types do nothing themselves; they open a balloon listing their child
            // actions.
            ElementActionType.TextStyleAll,
            ElementActionType.TextAlignmentAll,
            ElementActionType.LetterCaseAll,
            ElementActionType.FlipAll,
            ElementActionType.RotateAll,
            ElementActionType.LayerOrderAll -> {
                // Every other balloon is closed first, while this action's own popup is kept so it
                // can be shown again.
                dismissBalloonPopups(actionItem)

                // Looks up a popup built by an earlier press of the same action item.
                val popup: BalloonPopup? = actionPopups[actionItem]

                if (popup != null) {
                    // Shows the existing popup again, or restarts its timer while it is showing
                    val popupWindow = popup.popupWindow
                    run {
                        if (popupWindow != null && popupWindow.isShowing) {
                            if (popup.popupWindow.isShowing) {
                                val timer = popup.hideTimer
                                if (timer != null) {
                                    val delay = popup.timeToLive
                                    // A zero time to live cancels the hide timer so the popup
                                    // stays open; otherwise the countdown restarts from the full
                                    // time to live.
                                    if (delay == 0) timer.cancel() else timer.restart(delay)
                                } else {
                                    // With no timer yet, one is created that dismisses the popup
                                    // when the time to live runs out.
                                    popup.hideTimer = BalloonPopup.HideTimer(popup.timeToLive) { popup.dismiss() }
                                }
                            }
                        } else {
                            // The popup exists but is hidden, so it is shown again without being
                            // rebuilt.
                            popup.show(true)
                        }
                    }
                } else {
                    // Inflated with the decor view as parent only for its layout params and not
                    // attached; the BalloonPopup takes it as content.
                    val contentView = layoutInflater.inflate(R.layout.popup_sub_actions, window.decorView as ViewGroup, false) as ViewGroup

                    // Hides children that have no effect right now. When the rotation is a
                    // multiple of 360 RotateClear is hidden, so 720 gives 720 % 360 = 0 and hides
                    // it, while -90 gives -90 and keeps it. With a panel open, LayerOrderAll drops
                    // ManageLayers.
                    val items = if (actionItem.type == ElementActionType.RotateAll && actionItem.editorElement.rotation % 360f == 0f)
                        actionItem.children.filter { it.type != ElementActionType.RotateClear }
                    else if (actionItem.type == ElementActionType.LayerOrderAll && panelFragment != null)
                        actionItem.children.filter { it.type != ElementActionType.ManageLayers }
                    else
                        actionItem.children

                    // Each child gets a row. Tapping a row runs processElementAction again with
                    // the child, the same tool menu index and this item as parent.
                    for (subAction in items) {
                        val ll = layoutInflater.inflate(R.layout.item_element_action, contentView, false)

                        // Registers the row under editor.toolMenu with a key built from the parent
                        // action's type name.
                        editor.toolMenu.set(ll, actionItem.type.name.toTestId())

                        val image = ll.findViewById<ImageView>(R.id.ivActionImage)
                        val title = ll.findViewById<TextView>(R.id.tvActionText)

                        // Icon and title are bound the same way as the rows of the tool menu.
                        bindActionIcon(subAction, image, title)

                        ll.setOnClickListener { processElementAction(subAction, toolMenuActionIndex, actionItem) }

                        contentView.addView(ll)
                    }

                    // Positions in the list are shifted by one when it has a header
                    val anchor = view ?: layoutManager!!.findViewByPosition((if (hasHeader) 1 else 0) + toolMenuActionIndex)

                    // Builds the balloon over the anchor. A null anchor is possible when the row
                    // is scrolled out and layoutManager has no view at that position.
                    BalloonPopup.forView(this, anchor)
                        .apply {
                            when (BalloonPopup.BalloonShape.square) {
                                BalloonPopup.BalloonShape.oval -> background = createBackground(BalloonPopup.BalloonShape.oval)
                                BalloonPopup.BalloonShape.rounded_square -> background = createBackground(BalloonPopup.BalloonShape.rounded_square)
                                BalloonPopup.BalloonShape.little_rounded_square -> background = createBackground(BalloonPopup.BalloonShape.little_rounded_square)
                                BalloonPopup.BalloonShape.square -> background = createBackground(BalloonPopup.BalloonShape.square)
                                else -> {}
                            }
                            content = contentView
                            // Placed above the anchor and centred on it.
                            gravity = BalloonPopup.BalloonGravity.alltop_center
                            animation = BalloonPopup.BalloonAnimation.instantin_fade75_and_popout

                            // A zero time to live keeps the popup open until it is dismissed, and
                            // when it is shown again the branch above cancels its timer instead of
                            // restarting it.
                            timeToLive = 0
                            // A tap on the balloon does not close it, so it stays until
                            // dismissBalloonPopups or a new action closes it.
                            dismissOnTap = false

                            // The popup is stored only if show() succeeds. On failure it is logged
                            // and tracked as a "popup" event, and the next press builds a new one.
                            runCatching { actionPopups[actionItem] = show() }
                                .onFailure {
                                    logThrowable(6, it)
                                    trackEditorEvent("popup", it)
                                }
                        }
                }

                // Opening a balloon always counts as consumed, whether or not show() succeeded.
                consumed = true
            }

            else -> {
                // Every other type goes to the subclass with the chosen elements. The callback
                // runs the same action again with only its item, row index and parent, so view,
                // index and fromUser take their defaults.
                consumed = moveElementTo(
                    actionItem, toolMenuActionIndex, parentActionItem, index, fromUser, elementsToEdit
                ) { processElementAction(actionItem, toolMenuActionIndex, parentActionItem) }
            }
        }

        // Only a consumed action posts cmdElementActionSelected, carrying the index, the action
        // type and the element.
        if (consumed) {
            Event("cmdElementActionSelected", number = index, data = actionItem.type, extra = actionItem.editorElement)
                .post(0L)
        }
    }

    /**
     * Turns the throwable into a stack trace string for the abstract three-argument
     * trackEditorEvent; a null error passes null.
     */
    fun trackEditorEvent(name: String? = null, error: Throwable?, json: JSONObject? = null) {
        trackEditorEvent(name, error?.let { stackTraceString(it) }, json)
    }

    /**
     * Returns false and does nothing when no panel fragment is open. resumeRecording defaults to
     * whether the pull-out was shown and expanded at the moment of the call.
     */
    fun closeLayers(toolMenu: Boolean = false, resumeRecording: Boolean = pullOutState.shown && pullOutState.expanded): Boolean {
        return panelFragment?.let { fragment ->
            isClosingPanel = true

            // The fragment is removed before the container is hidden and the pull-out resized.
            removeFragment(fragment)

            hideKeyboard()

            (findCachedView(R.id.layersContainer) as FragmentContainerView).visibility = View.GONE

            // A shown pull-out is toggled again with its stored settings so it is sized for the
            // layout without the panel.
            pullOutState.let { state ->
                if (state.shown)
                    togglePullOutPicker(true, state.desiredHeight, true, state.fullscreen, state.forceHeight)
            }

            // Unless the close comes from the tool menu, the picker is hidden as well.
            if (!toolMenu)
                hidePullOutPicker()

            // Closes every balloon, because their anchors may belong to the panel's layout.
            dismissBalloonPopups(null)

            // The working list is reset to the selection, and each element recomputes its actions
            // before the menu rows are rebuilt.
            if (elements.isNotEmpty() || selectedElements.isNotEmpty()) {
                elements = selectedElements
                elements.forEach { it.updateApplicableActions(this) }
                setCachedItems(getApplicableActionsForElements())
            }

            // Collapsing the app bar marks the pull-out as expanded again, because
            // setAppBarExpanded stores the opposite value.
            if (resumeRecording) setAppBarExpanded(false)

            // Logs EditorElement.summary() once the panel is closed.
            logInfo(EditorElement.summary())

            isClosingPanel = false

            // The tray is re-placed relative to the bars only while the tool menu is hidden.
            if (!toolMenuVisible)
                updatePullOutLayout()

            true
        } ?: false
    }

    /**
     * Opens a tray of secondary tools from layoutId, tagged with id. A tray with the same tag
     * returns itself when forceRestore is set, and null otherwise. A different tray with
     * forceRestore only hides the picker and returns null, leaving that tray in place. Otherwise
     * the old tray is removed and replaced.
     */
    fun showSecondaryTools(layoutId: Int, forceRestore: Boolean = false, id: Any = layoutId): View? {
        // Balloons are closed before anything else, including the early returns below.
        dismissBalloonPopups(null)

        val current = anchorView
        if (current != null) {
            if (forceRestore && current.tag == id) return current
            if (current.tag == id) return null
            if (forceRestore) {
                hidePullOutPicker()
                return null
            }
            // anchorView is cleared before the view is detached, so nothing reads a tray that is
            // being removed.
            anchorView = null
            (current.parent as ViewGroup).removeView(current)
        }

        // Inflated with rlEditorView's layout params, then added transparent and faded in.
        anchorView = layoutInflater.inflate(layoutId, findCachedView(R.id.rlEditorView) as RelativeLayout, false)
        anchorView!!.tag = id
        // The keyboard and picker are hidden so the tray is not covered.
        hideKeyboard()
        hidePullOutPicker()
        anchorView!!.alpha = 0f
        (findCachedView(R.id.rlEditorView) as RelativeLayout).addView(anchorView)
        anchorView!!.fadeIn()
        // Once laid out, the tray gets its position rules for the current orientation.
        anchorView!!.onLaidOut { updatePullOutLayout() }
        return anchorView!!
    }

    fun loadAndShowInPulloutPicker(screen: ScreenFragment, fromUser: Boolean = false, titleId: Int? = null) {
        // Waits until the activity is running, then loads the screen into the pull-out with the
        // first argument false and no height.
        doWhenRunning { LoadAndShowInPulloutPicker(false, screen, null).invoke(this) }
    }

    /**
     * Stores a new selection and decides what opens. scrollToTools asks to go straight to the
     * element's editor or tool when there is a single element.
     */
    @SuppressLint("SetTextI18n")
    fun selectElements(elements: List<EditorElement>, scrollToTools: Boolean) {
        // A pending isDirty consumes this call, so nothing is stored and no selection event is
        // posted.
        if (isDirty) {
            isDirty = false
        } else {
            if (elements.isNotEmpty()) {
                val firstElement = elements.firstOrNull()
                // A sticker counts as a custom sticker when it has sticker texts and its
                // innerElementDict has type "text".
                val isCustomSticker = firstElement?.type == ElementType.sticker && !firstElement?.stickerTexts.isNullOrEmpty()
                        && firstElement?.innerElementDict?.optString("type") == "text"

                val allElementsInvolved = if (isCustomSticker) {
                    // The selection becomes the sticker text at innerElementDict's index followed
                    // by the sticker. With a panel open the text is dropped and only the sticker
                    // remains.
                    val stickerText = firstElement!!.stickerTexts!![firstElement.innerElementDict!!.getInt("index")]

                    listOf(stickerText, firstElement)
                        .drop(if (panelFragment != null) 1 else 0)
                        .toMutableList()
                } else {
                    elements
                }

                // Both lists point at the same new selection.
                selectedElements = allElementsInvolved
                this.elements = selectedElements

                // The first of the involved elements decides what opens below; for a custom
                // sticker that is the text unless a panel is open.
                val eligibleElement = allElementsInvolved.first()

                // With dragging off and no jump to tools, the rows are rebuilt with forSelection,
                // which may run the last action again on the new element.
                if (!canDragElements() && !scrollToTools)
                    setCachedItems(getApplicableActionsForElements(true))

                // The jump to tools happens only for one element, or for two when they are a
                // custom sticker and its text.
                if (scrollToTools && this.elements.size <= (if (isCustomSticker) 2 else 1)) {
                    if (eligibleElement.type.isEditable) {
                        // Editable types close any picker and open the element picker for the
                        // element.
                        hidePullOutPicker()

                        showElementEditor(eligibleElement, false)
                    } else {
                        when (eligibleElement.type) {
                            ElementType.group -> {
                                // A group opens the layers panel instead.
                                showLayers()
                            }
                            ElementType.video -> {
                                if (eligibleElement.isYouTubeVideo) {
                                    // A YouTube video shows the tool menu, then opens the video in
                                    // the YouTube app through the vnd.youtube scheme when the app
                                    // is installed, and otherwise in the browser.
                                    toggleToolMenu(true)

                                    "www.youtu.be/${eligibleElement.url}".youTubeVideoId()?.let { videoId ->
                                        openInBrowser(
                                            if (App.YOUTUBE.isInstalled(this))
                                                "vnd.youtube:$videoId"
                                            else
                                                "https://www.youtube.com/watch?v=${videoId}"
                                        )
                                    }
                                }
                            }
                            else -> {}
                        }
                    }
                } else {
                    // With the animations picker open, its title is refreshed for the new elements
                    // instead of the tool menu being shown.
                    if (currentScreen?.screen == Screen.PULL_OUT_ANIMATIONS) {
                        (findCachedView(R.id.tvPickerTitle) as com.dorderio.core.view.TextView).text = getAnimationsTitle()
                    } else {
                        toggleToolMenu(true)
                    }
                }
            } else {
                // An empty selection on the animations picker clears the working list and resets
                // the title to page animations.
                if (currentScreen?.screen == Screen.PULL_OUT_ANIMATIONS) {
                    this.elements = mutableListOf()
                    (findCachedView(R.id.tvPickerTitle) as com.dorderio.core.view.TextView).text =
                        "${resString(R.string.page_animations)} <small><font color='${hexColor(accentColor(this))}'>${resString(R.string.beta)}</font></small>".htmlSpanned()
                } else if (!canDragElements()) {
                    // With dragging on, an empty selection does not clear anything.
                    clearSelection()
                }
            }

            // Posted after every selection this call did not skip, with the working list.
            Event("cmdEditorElementsSelected", this.elements).post(0L)
        }
    }

    /**
     * Set to the action bar height in onCreate. updateEditorLayout adds a top margin of half the
     * difference only while the action bar height is larger.
     */
    var lastTranslation = 0

    /**
     * Run by finish before the activity finishes.
     */
    var pendingAction2: (() -> Unit)? = null

    /**
     * Puts a picker fragment into the pull-out container. softInputMode sets how the window reacts
     * to the keyboard while it is open.
     */
    fun addToPullOut(screen: ScreenFragment, softInputMode: Int) {

        // An open tray of secondary tools is hidden first.
        if (anchorView != null)
            hideSecondaryToolsIfOpen()

        // Expanding the app bar leaves the pull-out collapsed, and nested scrolling is unlocked so
        // it can be dragged.
        setAppBarExpanded(true)
        Event("cmdToggleNestedScrollingLock", flag = false).post(0)

        window.setSoftInputMode(softInputMode)
        // Only the text editor keeps a 96dp offset above the keyboard.
        // initializeKeyboardHeightObserver adds this offset to the keyboard height on ARC devices.
        pullOutState.offsetFromKeyboard = if (screen.screen == Screen.PULL_OUT_TEXT_EDITOR) 96.dp else null
        logInfo("Adding fragment to pullOutPicker: ${screen.screenName}")
        // Every picker gets the current restrictions as JSON under argRestrictions.
        screen.assignArgs().putString("argRestrictions", elementDict.toString())
        // Calls the base showScreen directly, without this class's doWhenRunning wrapper, without
        // animation and as the root of the container.
        super.showScreen(screen, R.id.rlPullOutContainer, Transition.OPEN, false, false, true)
        applySystemUiVisibility()

        // A pull-out that is already shown is re-sized for the new content with its stored
        // settings.
        if (pullOutState.shown)
            togglePullOutPicker(true, pullOutState.desiredHeight, true, pullOutState.fullscreen, pullOutState.forceHeight)
    }

    /**
     * Opens the text picker, or closes it if it is already current and open. hidePullOutPicker
     * runs only when the text picker is current, and the picker reopens when it returns false.
     */
    open fun showTextPicker() {
        pendingPickerQuery = null
        val screenBefore = currentScreen?.screen
        val screen = Screen.PULL_OUT_TEXT_PICKER

        if (screenBefore != screen || !hidePullOutPicker()) {
            val fragment = screen.create()
            doWhenRunning {
                addToPullOut(fragment, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            }
        }
    }

    /**
     * Only edits the tray's position rules. In landscape the tray sits on the bottom edge left of
     * the actions bar; in portrait it sits above the bottom bar and left of the right bar.
     */
    fun updatePullOutLayout() {
        val layoutParams = anchorView?.layoutParams as? RelativeLayout.LayoutParams ?: return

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
     * Rewires the two sets of controls for the current orientation. The inactive set loses its
     * content descriptions and the editor hooks are pointed at the active set, then the action
     * bar, recycler, fades and scroll hints are rearranged.
     */
    fun updateEditorLayout() {
        val rlElementActionsBar = findViewById<RelativeLayout>(R.id.rlElementActionsBar)
        val rlElementActionBarParams = rlElementActionsBar.layoutParams as RelativeLayout.LayoutParams
        val rvParams = rv.layoutParams as RelativeLayout.LayoutParams
        val vActionsFadeLeftParams = findViewById<View>(R.id.vActionsFadeLeft).layoutParams as RelativeLayout.LayoutParams
        val vActionsFadeRightParams = findViewById<View>(R.id.vActionsFadeRight).layoutParams as RelativeLayout.LayoutParams
        val ivScrollHintLeftParams = findViewById<ImageView>(R.id.ivScrollHintLeft).layoutParams as RelativeLayout.LayoutParams
        val ivScrollHintRightParams = findViewById<ImageView>(R.id.ivScrollHintRight).layoutParams as RelativeLayout.LayoutParams

        // Controls that exist only once are registered the same way in both orientations.
        editor.toolMenu.addNew.set(findViewById<FrameLayout>(R.id.bAdd))
        editor.toolMenu.scrollStart.set(findViewById<ImageView>(R.id.ivScrollHintLeft))
        editor.toolMenu.scrollEnd.set(findViewById<ImageView>(R.id.ivScrollHintRight))
        editor.button.closePicker.set(findViewById<ImageView>(R.id.bClose))
        editor.button.expandCollapse.set(findViewById<ImageView>(R.id.ivExpandChevron))

        // Portrait: the P controls are active and the action bar runs horizontally along the
        // bottom.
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

            // While elements are dragged the tool menu is laid out horizontally.
            if (canDragElements())
                setOrientation(true)

            // The bottom tabs are hidden while dragging and while the media licence payment or
            // animations picker is open.
            val hideBottomTabs = canDragElements() || (currentScreen?.screen.let { it == Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT || it == Screen.PULL_OUT_ANIMATIONS })
            findViewById<LinearLayout>(R.id.llEditorBottomBar).visibility = if (hideBottomTabs) View.GONE else View.VISIBLE
            // The top bar is hidden while dragging, while the pull-out is expanded in fullscreen,
            // or while a panel is open.
            findViewById<RelativeLayout>(R.id.rlEditorTopBar).visibility = if (canDragElements() || (pullOutState.expanded && pullOutState.fullscreen) || panelFragment != null) View.GONE else View.VISIBLE
            findViewById<LinearLayout>(R.id.llEditorRightBar).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlEditorLeftBar).visibility = View.GONE

            // The actions bar spans the width at the standard bar height.
            rlElementActionBarParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            rlElementActionBarParams.height = dimen(R.dimen.editor_bar_size)

            // It takes the bottom bar's elevation so both draw at the same depth.
            rlElementActionsBar.elevation = findViewById<LinearLayout>(R.id.llEditorBottomBar).elevation

            // The recycler starts after the add button instead of below it.
            rvParams.removeRule(BELOW)
            rvParams.addRule(END_OF, R.id.bAdd)

            rv.requestLayout()

            // The start fade turns from a horizontal strip into a vertical one: a strip that was
            // 40px high and matched the parent's width becomes 40px wide and matches its height.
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

            // The start hint aligns with the recycler's start, 11dp from the top, and shows a
            // start arrow.
            ivScrollHintLeftParams.run {
                topMargin = 11.dp
                removeRule(CENTER_HORIZONTAL)
                addRule(ALIGN_START, R.id.rv)
            }

            findViewById<ImageView>(R.id.ivScrollHintLeft).setImageResource(R.drawable.ic_keyboard_arrow_start_24dp)

            // The end hint moves to the parent's end edge and shows an end arrow.
            ivScrollHintRightParams.run {
                topMargin = 11.dp
                removeRule(CENTER_HORIZONTAL)
                removeRule(ALIGN_PARENT_BOTTOM)
                addRule(ALIGN_PARENT_END)
            }

            findViewById<ImageView>(R.id.ivScrollHintRight).setImageResource(R.drawable.ic_keyboard_arrow_end_24dp)

            // Top and bottom loading bars are shown in portrait, and the side ones are hidden.
            findViewById<FrameLayout>(R.id.flTopLoadingBar)?.visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.flBottomLoadingBar)?.visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.flLeftLoadingBar)?.visibility = View.GONE
            findViewById<FrameLayout>(R.id.flRightLoadingBar)?.visibility = View.GONE
        }
        else {
            // Landscape: the L controls are active and the actions bar runs vertically down the
            // side.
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

            // While elements are dragged the tool menu is laid out vertically.
            if (canDragElements())
                setOrientation(false)

            // In landscape the bottom and top bars are always hidden. The right bar hides under
            // the same conditions as the portrait bottom tabs, and the left bar under those of the
            // top bar.
            findViewById<LinearLayout>(R.id.llEditorBottomBar).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlEditorTopBar).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llEditorRightBar).visibility = if (!canDragElements() && currentScreen?.screen != Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT && currentScreen?.screen != Screen.PULL_OUT_ANIMATIONS) View.VISIBLE else View.GONE
            findViewById<RelativeLayout>(R.id.rlEditorLeftBar).visibility = if (canDragElements() || (pullOutState.expanded && pullOutState.fullscreen) || panelFragment != null) View.GONE else View.VISIBLE

            // The actions bar is one bar wide and matches the height.
            rlElementActionBarParams.width = dimen(R.dimen.editor_bar_size)
            rlElementActionBarParams.height = ViewGroup.LayoutParams.MATCH_PARENT

            rlElementActionsBar.elevation = findViewById<LinearLayout>(R.id.llEditorRightBar).elevation

            // Every horizontal rule is removed and the recycler is placed below the add button.
            rvParams.removeRule(LEFT_OF)
            rvParams.removeRule(RIGHT_OF)
            rvParams.removeRule(END_OF)
            rvParams.addRule(BELOW, R.id.bAdd)

            rv.requestLayout()

            // The reverse of the portrait case: a strip that matched the parent's height and was
            // 40px wide becomes 40px high and matches the width.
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

            // Both hints are centred horizontally. The start hint drops its side rules, and the
            // end hint moves to the bottom with up and down arrows.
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

            // The side loading bars are shown in landscape, and the top and bottom ones hidden.
            findViewById<FrameLayout>(R.id.flTopLoadingBar)?.visibility = View.GONE
            findViewById<FrameLayout>(R.id.flBottomLoadingBar)?.visibility = View.GONE
            findViewById<FrameLayout>(R.id.flLeftLoadingBar)?.visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.flRightLoadingBar)?.visibility = View.VISIBLE
        }

        // With an action bar height of 168px and lastTranslation of 112px, the toolbar gets a top
        // margin of (168 - 112) / 2 = 28px. With equal values it is left alone.
        if (ToolbarActivity.actionBarHeight > lastTranslation)
            toolbar?.apply {
                setTopMargin((ToolbarActivity.actionBarHeight - lastTranslation) / 2)
                requestLayout()
            }

        // The tray's rules follow the new orientation as well.
        updatePullOutLayout()
    }

    /**
     * Closes the video picker if it is current and open; otherwise opens it with no query and no
     * YouTube flag.
     */
    open fun showVideoPicker() {
        if (currentScreen?.screen != Screen.PULL_OUT_VIDEO_PICKER || !hidePullOutPicker())
            showVideoPicker(null, null, false)
    }

    /**
     * The add button is hidden when any row belongs to a page, or to a video part that offers no
     * PartAdd action; null or empty items leave it visible.
     */
    override fun setCachedItems(items: Collection<ElementActionItem>?) {
        // The add button is hidden for pages and for video parts that don't allow adding parts
        findViewById<FrameLayout>(R.id.bAdd).visibility =
                if (items?.any { it.editorElement.type == ElementType.page || (it.editorElement.type == ElementType.videoPart && it.editorElement.applicableActions.none { it.type == ElementActionType.PartAdd }) } ?: false)
                    View.GONE
                else
                    View.VISIBLE

        setItems(items)
    }

    /**
     * Uses finish_editing_and_go_back_q when message is null. onOk runs only on the yes button,
     * and the no button just closes the dialog.
     */
    fun confirmFinishEditing(message: Int?, onOk: () -> Unit) {
        createAlertCompat(message ?: R.string.finish_editing_and_go_back_q, null) {
            yesButton { onOk() }
            noButton { }
        }?.showAlertWithButtonDescriptions()
    }

    fun hasRestriction(key: String): Boolean =
            elementDict.getBooleanOrTrue(key)

    /**
     * Opens or updates the colour picker. The callback is stored first so a later selection
     * reaches it.
     */
    fun showColorPicker(defaultColor: String?, elementType: ElementType, options: List<String>?, updatePullOut: Boolean, callback: (color: Int) -> Unit) {
        colorCallback = callback

        val screen = Screen.PULL_OUT_COLOR_PICKER

        val f = screen.create()
        // The default colour is parsed from its string, and 0 is used when parsing gives null.
        f.withArgs(
            "item" to (ResourceHelper.parseColor(defaultColor) ?: 0),
            "argElementType" to elementType.ordinal
        )

        // Options are passed only when the list is non-empty.
        if (options?.isNotEmpty() == true)
            f.ensureArguments().putStringArray("argOptions", options.toTypedArray())

        // An already open color picker is updated in place
        if (updatePullOut || f.screen == currentScreen?.screen) {
            // When the picker is only updated, a plain call for the current picker posts the
            // update as sticky, so it stays on the bus for a later subscriber; updatePullOut posts
            // it normally. Either way the picker is not reloaded.
            f.ensureArguments().putString("argRestrictions", elementDict.toString())
            Event("cmdSilentUpdate", data = f.arguments).let { if (!updatePullOut) EventBus.getDefault().postSticky(it) else it.post(0) }
        } else
            doWhenRunning { LoadAndShowInPulloutPicker(false, f, ResourceHelper.dpToPxInt(90)).invoke(this) }
    }

    /**
     * Clears the selection in a fixed order: the pull-out target, a panel-changed callback, the
     * pending text, both lists and the tool menu. It ends by posting an empty selection.
     */
    open fun clearSelection() {
        pullOutState.target = null
        onPanelFragmentChanged(currentScreen)

        pendingText = ""

        selectedElement = null
        elements = mutableListOf()
        // elements and selectedElements share one new empty list afterwards.
        selectedElements = elements

        // The tool menu hides without animation, which also resets the active action.
        toggleToolMenu(false, false)
        dismissBalloonPopups()

        setItems(emptyList())
        Event("cmdEditorElementsSelected", elements).post(0)
    }

    /**
     * Opens the element picker for an element, or for adding one when element is null, which
     * passes true as the first argument to LoadAndShowInPulloutPicker.
     */
    open fun showElementEditor(element: EditorElement?, updatePullOut: Boolean) {
        pendingPickerQuery = element?.id

        val screen = Screen.PULL_OUT_ELEMENT_PICKER

        screen.create().let { f ->
            element?.let { f.ensureArguments().putInt("argElementType", it.type.ordinal) }

            // updatePullOut sends the new arguments to the open picker as cmdSilentUpdate instead
            // of loading a new one.
            if (updatePullOut) {
                f.ensureArguments().putString("argRestrictions", elementDict.toString())
                Event("cmdSilentUpdate", f.arguments).post(0)
            } else
                doWhenRunning { LoadAndShowInPulloutPicker(element == null, f, null).invoke(this) }
        }
    }

    override fun hasLightWindowBackground(): Boolean =
        !ResourceHelper.isDarkTheme(this)

    /**
     * Focus is tracked for every EditText except the two with ids editText and etText.
     */
    override fun isFocusTrackable(editText: EditText) =
        editText.id != R.id.editText && editText.id != R.id.etText

    /**
     * Closes every balloon except the one for exceptFor, and cancels its hide timer too. Errors
     * from dismiss are ignored, so a popup that is already gone does not stop the loop.
     */
    fun dismissBalloonPopups(exceptFor: ElementActionItem? = null) {
        synchronized(actionPopups) {
            for ((item, popup) in actionPopups) {
                if (item != exceptFor) {
                    try {
                        popup.popupWindow.dismiss()
                    } catch (e: Exception) {
                        // ignored
                    }

                    popup.hideTimer?.cancel()
                }
            }

            // The map is emptied only when nothing is kept; with an exception, all entries stay,
            // including those of the popups just dismissed.
            if (exceptFor == null)
                actionPopups.clear()
        }
    }

    /**
     * Opens the photo picker for an image element or for the background.
     */
    open fun showPhotoPicker(query: String?, background: Boolean, updatePullOut: Boolean) {
        pendingPickerQuery = query

        val screen = Screen.PULL_OUT_PHOTO_PICKER

        screen.create().let { f ->
            f.withArgs(
                "argMediaPickingFlow" to (if (background) MediaPickingFlow.EDITOR_BACKGROUND else MediaPickingFlow.EDITOR_IMAGE).name,
                "argDisableBackgroundPicker" to (!isAddingElement || !background && query != null)
            )

            if (updatePullOut) {
                f.ensureArguments().putString("argRestrictions", elementDict.toString())
                Event("cmdSilentUpdate", f.arguments).post(0)
            } else
                doWhenRunning { LoadAndShowInPulloutPicker(query == null && !background, f, null).invoke(this) }
        }
    }

    /**
     * Binds an action's icon and title into a row. Any error while loading the icon clears the
     * image, but the title is still set.
     */
    fun bindActionIcon(item: ElementActionItem, icon: ImageView, name: TextView) {
        val error = try {
            // The fill colour icon is drawn as a tinted drawable instead of a tinted view.
            val isFillColor = item.icon == R.drawable.editor_fill_color

            if (!isFillColor) {
                // Padding added by an earlier fill colour bind is cleared, because rows are reused
                // between different actions.
                if (icon.paddingTop > 0)
                    icon.setPadding(0, 0, 0, 0)

                icon.setImageResource(item.icon)
            }

            // The fill color icon gets no view tint, its drawable is tinted instead
            icon.setImageTint(
                if (isFillColor)
                    0
                else
                    (if (item.color != 0) item.color else ResourceHelper.getColorResource(
                        this,
                        R.color.iconInactive
                    ))
            )

            if (isFillColor) {
                // The fill colour icon gets a 3dp padding, added only once.
                if (icon.paddingTop == 0) {
                    val p = ResourceHelper.dpToPxInt(3)
                    icon.setPadding(p, p, p, p)
                }

                val drawable = ResourceHelper.loadDrawable(
                    this,
                    item.icon
                )
                // The drawable is tinted with the item's colour, with the theme's primary colour
                // given as the default.
                drawable.tintDrawableOrDefault(
                    item.color,
                    ResourceHelper.getThemeColor(this, R.attr.colorPrimary, ResourceHelper.getColorResource(this, R.attr.primary))
                )
                icon.setImageDrawable(drawable)
            }

            null
        } catch (t: Throwable) {
            logException(6, t)
            t
        }

        if (error != null)
            icon.setImageDrawable(null)

        name.text = item.title
    }

    /**
     * Opens the video picker. youTube null leaves argYouTube unset, while true or false is passed
     * on.
     */
    open fun showVideoPicker(query: String?, youTube: Boolean?, updatePullOut: Boolean) {
        pendingPickerQuery = query
        isYouTube = youTube == true

        val screen = Screen.PULL_OUT_VIDEO_PICKER

        screen.create().let { f ->
            f.withArgs("argMediaPickingFlow" to MediaPickingFlow.EDITOR_VIDEO.name)
            youTube?.let { f.ensureArguments().putBoolean("argYouTube", it) }

            if (updatePullOut) {
                f.ensureArguments().putString("argRestrictions", elementDict.toString())
                Event("cmdSilentUpdate", f.arguments).post(0)
            } else
                doWhenRunning { LoadAndShowInPulloutPicker(query == null, f, null).invoke(this) }
        }
    }

    /**
     * Says element animations when any working element offers Animate, and page animations
     * otherwise, followed by a small beta tag in the toolbar accent colour.
     */
    fun getAnimationsTitle(): Spanned =
        fromHtmlCompat(
            "${
                if (elements.any { element ->
                        element.applicableActions.any { action ->
                            action.type == ElementActionType.Animate
                        }
                    }
                )
                    ResourceHelper.getString(R.string.element_animations)
                else
                    ResourceHelper.getString(R.string.page_animations)
            } <small><font color='${ResourceHelper.toHexString(ResourceHelper.getToolbarAccentColor(this))}'>${ResourceHelper.getString(R.string.beta)}</font></small>"
        )

    /**
     * Runs [onElement] on the element of every action item (including child items) of the given type and refreshes that item.
     */
    fun applyActionToElements(elementActionType: ElementActionType, onElement: (element: EditorElement) -> Unit) {
        (items.map { listOf(it) + it.children }.flatten()).filter { it.type == elementActionType }.forEach { action ->
            onElement(action.editorElement)

            // After the change, the action's icon, title and colour are resolved again from its
            // element.
            action.icon = action.resolveIcon()
            action.title = action.resolveTitle()
            action.color = action.resolveColor(this)

            // Rebinds the action's own row, or its parent's row when the action is a child.
            refreshItems { it == action || action in it.children }

            // Scrolls to that row, which for a child action is its parent's row.
            scrollTo(items.indexOfFirst { it == action || action in it.children })
        }
    }

    var pendingAction: (() -> Unit)? = null
    var busy = false
    var animator: Animator? = null

    /**
     * Builds the tool menu rows for editorElements: none for zero, the element's own actions for
     * one, and a merged multi-select element for several.
     */
    open fun getApplicableActionsForElements(forSelection: Boolean = false, editorElements: List<EditorElement> = elements): List<ElementActionItem> =
        when (editorElements.size) {
            0 -> arrayListOf()
            1 -> {
                val element = editorElements.single()
                // With a panel open a single element shows its actions unchanged. Otherwise a
                // group, or an element with sticker texts, gets a Layers action added first.
                val actions = if (panelFragment != null)
                    element.applicableActions
                else {
                    val text = element.stickerTexts

                    if (element.type == ElementType.group || !text.isNullOrEmpty()) {
                        element.applicableActions.toMutableList().apply {
                            add(0, ElementActionItem(this@EditorActivity, ElementActionType.Layers, element))
                        }
                    } else
                        element.applicableActions
                }

                // Only a selection call away from the licence payment and animations pickers
                // decides whether to repeat the last action.
                currentScreen?.screen.let { prevActiveScreen ->
                    if (prevActiveScreen != Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT && prevActiveScreen != Screen.PULL_OUT_ANIMATIONS &&
                        forSelection) {
                        val lastAction = lastActionItem

                        if (lastAction != null) {
                            // sameAction is the new element's top-level action matching the last
                            // action's type directly or through a child. sameSubAction is that
                            // child when the match was indirect.
                            val sameAction = actions.find { it.type == lastAction.type || it.children.any { it.type == lastAction.type } }
                            val sameSubAction = if (sameAction?.type != lastAction.type) sameAction?.children?.firstOrNull { it.type == lastAction.type } else null

                            // The picker is hidden when there is no match, when the last action
                            // was Duplicate or VectorFillColor, or when the element type changed
                            // and either type is not interchangeable.
                            if (sameAction == null || lastAction.type == ElementActionType.Duplicate || lastAction.type == ElementActionType.VectorFillColor || lastAction.editorElement.type != element.type && (!lastAction.editorElement.type.isInterchangeable || !element.type.isInterchangeable))
                                hidePullOutPicker()
                            else {
                                // The check runs after a delay. The action repeats if a tray is
                                // anchored, or if the shown picker is the one that action uses;
                                // otherwise the picker is hidden.
                                runAfterDelay {
                                    // Repeat the last action only if nothing is anchored or the open panel already fits it
                                    if (anchorView != null || currentScreen?.let { fragment ->
                                        fragment.isShown() && when (fragment.screen) {
                                            // The photo picker fits ReplaceImage on an image or
                                            // image sticker that has no fixed image options.
                                            Screen.PULL_OUT_PHOTO_PICKER ->
                                                sameAction.type == ElementActionType.ReplaceImage
                                                        && element.type in listOf(ElementType.image, ElementType.imageSticker)
                                                        && element.imageOptions() == null
                                            // The element picker fits ReplaceElement on logos,
                                            // icons and element or SVG stickers that have no fixed
                                            // image options.
                                            Screen.PULL_OUT_ELEMENT_PICKER ->
                                                sameAction.type == ElementActionType.ReplaceElement
                                                        && element.type in listOf(ElementType.logo, ElementType.icon, ElementType.elementSticker, ElementType.svgSticker)
                                                        && element.imageOptions() == null
                                            Screen.PULL_OUT_VIDEO_PICKER ->
                                                sameAction.type == ElementActionType.ReplaceVideo
                                                        && element.videoOptions() == null
                                            Screen.PULL_OUT_TEXT_PICKER -> sameAction.type == ElementActionType.ReplaceText
                                            Screen.PULL_OUT_FONT_PICKER -> sameAction.type == ElementActionType.TextFont
                                            // The colour picker fits HighlightColor always, and
                                            // text, fill or stroke colour only when the element
                                            // has no fixed colour options.
                                            Screen.PULL_OUT_COLOR_PICKER ->
                                                sameAction.type == ElementActionType.HighlightColor || sameAction.type in listOf(ElementActionType.TextColor, ElementActionType.FillColor, ElementActionType.StrokeColor) && element.colorOptions() == null
                                            Screen.PULL_OUT_ANIMATIONS -> sameAction.type == ElementActionType.Animate
                                            else -> false
                                        }
                                    } == true) {
                                        // The action's position in the new list serves as its tool
                                        // menu index.
                                        val index = actions.indexOf(sameAction)

                                        if (sameSubAction != null)
                                            processElementAction(sameSubAction, index, sameAction)
                                        else
                                            processElementAction(sameAction, index)
                                    } else
                                        hidePullOutPicker()
                                }
                            }
                        } else
                            hidePullOutPicker()
                    }
                }

                // The rows are returned at once; any repeat runs later from the delayed block.
                actions
            }
            else -> {
                // A synthetic element stands for the whole selection, and its fields are merged
                // from the selected elements.
                val multiElement = EditorElement(ElementType.multiSelect.name, ElementType.multiSelect).apply {
                    subElements = editorElements
                    // Opacity is the highest value.
                    opacity = editorElements.maxOf { it.opacity }
                    // Rotation is the highest value if any is negative, otherwise the lowest:
                    // [-30, 10] gives 10, [30, 10] gives 10, [-30, -10] gives -10.
                    rotation = editorElements.map { it.rotation }.let {
                        if (it.any { it < 0f })
                            it.maxOrNull()!!
                        else
                            it.minOrNull()!!
                    }
                    // Lock and flip flags are on when any element has them on.
                    imageLocked = editorElements.any { it.imageLocked }
                    flippedHorizontally = editorElements.any { it.flippedHorizontally }
                    flippedVertically = editorElements.any { it.flippedVertically }
                    // Stroke width is the smallest among the elements that have one, or 0 when
                    // none do.
                    strokeWidth = editorElements.mapNotNull { it.strokeWidth }.minOrNull() ?: 0f

                    val firstElement = editorElements.first()

                    // Stroke and fill colours are copied only when every element shares the first
                    // one's value.
                    if (editorElements.all { it.strokeColor == firstElement.strokeColor })
                        strokeColor = firstElement.strokeColor

                    if (editorElements.all { it.fillColor == firstElement.fillColor })
                        fillColor = firstElement.fillColor

                    // Vector shapes follow the element with the most shapes. A shape's fill is
                    // kept only when every element that has a shape at that index has the same
                    // fill.
                    vectorShapes = editorElements.maxByOrNull { it.vectorShapes?.size ?: 0 }?.vectorShapes?.mapIndexed { index, shape ->
                        EditorElement(shape.id, shape.type).apply {
                            if (editorElements.mapNotNull { it.vectorShapes?.getOrNull(index)?.fillColor }.all { it == shape.fillColor })
                                fillColor = shape.fillColor
                        }
                    }

                    // Vector strokes are merged the same way, by stroke colour at each index.
                    vectorStrokes = editorElements.maxByOrNull { it.vectorStrokes?.size ?: 0 }?.vectorStrokes?.mapIndexed { index, stroke ->
                        EditorElement(stroke.id, stroke.type).apply {
                            if (editorElements.mapNotNull { it.vectorStrokes?.getOrNull(index)?.strokeColor }.all { it == stroke.strokeColor })
                                strokeColor = stroke.strokeColor
                        }
                    }

                    // Text settings are cloned from the first element with a synthetic font, or
                    // else from the first with any text settings.
                    textSettings = editorElements.find { it.textSettings?.font?.isSynthetic == true }.let { e ->
                        (e ?: editorElements.find { it.textSettings != null })?.textSettings?.clone()
                    }

                    // Bold, italic, underline and all caps are on when any element has them on.
                    textSettings?.bold = editorElements.any { it.textSettings?.bold == true }
                    textSettings?.italic = editorElements.any { it.textSettings?.italic == true }
                    textSettings?.underline = editorElements.any { it.textSettings?.underline == true }
                    textSettings?.allCaps = editorElements.any { it.textSettings?.allCaps == true }
                    // Alignment becomes unknown when any element's alignment differs from the
                    // cloned one.
                    if (editorElements.any { element -> element.textSettings?.let { it.alignment != textSettings?.alignment } == true })
                        textSettings?.alignment = TextSettings.Alignment.unknown

                    // This local list of the elements' text settings shadows the property, which
                    // is reached through this below.
                    val textSettings = editorElements.mapNotNull { it.textSettings }

                    // Paragraph, letter and line spacing take the largest value among the
                    // elements.
                    this.textSettings?.paragraphSpacing = textSettings.maxOf { it.paragraphSpacing }
                    this.textSettings?.letterSpacing = textSettings.maxOf { it.letterSpacing }
                    this.textSettings?.lineSpacing = textSettings.maxOf { it.lineSpacing }

                    // Video flags are on when any element has them on.
                    autoPlay = editorElements.any { it.autoPlay }
                    moveToNext = editorElements.any { it.moveToNext }
                    videoControls = editorElements.any { it.videoControls }
                    fullscreen = editorElements.any { it.fullscreen }
                    loop = editorElements.any { it.loop }
                    mute = editorElements.any { it.mute }
                }

                // A clip is exactly two elements where the second's sticker texts contain the
                // first, which is the text-and-sticker pair that selectElements builds.
                val selectedClip = editorElements.size == 2 && editorElements.last().stickerTexts?.contains(editorElements.first()) == true

                // Each element's actions are copied onto the multi element, rebound to it, once
                // for each type and index.
                editorElements.forEach {
                    it.applicableActions.forEach { action ->
                        val n = when {
                            // Actions that edit or replace one item's content are left out unless
                            // the selection is a clip.
                            !selectedClip && action.type in listOf(ElementActionType.EditText, ElementActionType.LayerOrderAll, ElementActionType.Filters, ElementActionType.UseAsBackground, ElementActionType.Crop, ElementActionType.RemoveBackground, ElementActionType.ReplaceImage, ElementActionType.ReplaceElement, ElementActionType.ConvertToImageBox, ElementActionType.Ungroup, ElementActionType.ReplaceVideo, ElementActionType.ViewVideo, ElementActionType.AddLink, ElementActionType.RemoveLink) -> null  // only allows editing text, cropping or replacing the content of a single item
                            // FlipAll is left out when any element is an image, background, logo,
                            // icon or non-vector sticker.
                            !selectedClip && action.type == ElementActionType.FlipAll && editorElements.any { it.type == ElementType.image || it.type == ElementType.background || it.type == ElementType.logo || it.type == ElementType.icon || (it.type == ElementType.sticker && !it.isVector) } -> null
                            // Group, delete, duplicate, lock, unlock and alignment are left out
                            // when only some of the elements are selected.
                            !selectedClip && selectedElements.size < editorElements.size && action.type in listOf(ElementActionType.Group, ElementActionType.Delete, ElementActionType.Duplicate, ElementActionType.Unlock, ElementActionType.Lock, ElementActionType.Alignment) -> null
                            // A new type and index pair is added with its children, all bound to
                            // the multi element; a repeated pair is skipped.
                            !multiElement.applicableActions.any { it.type == action.type && it.index == action.index } -> ElementActionItem(this, action.type, multiElement, action.index).apply {
                                action.children.forEach {
                                    children.add(ElementActionItem(this@EditorActivity, it.type, multiElement, it.index))
                                }
                            }
                            else -> null
                        }
                        if (n != null)
                            multiElement.applicableActions.add(n)
                    }
                }

                // With TextStyleAll present, TextColor and HighlightColor are removed.
                if (multiElement.applicableActions.any { it.type == ElementActionType.TextStyleAll }) {
                    multiElement.applicableActions.removeAll {
                        it.type in listOf(ElementActionType.TextColor, ElementActionType.HighlightColor)
                    }
                }

                // When any element is unlocked, an Unlock is renamed Lock if there is no Lock yet.
                // Otherwise Delete, Duplicate and Unlock are removed.
                if (editorElements.any { !it.locked }) {
                    if (multiElement.applicableActions.none { it.type == ElementActionType.Lock })
                        multiElement.applicableActions.find { it.type == ElementActionType.Unlock }?.type = ElementActionType.Lock
                    else
                        multiElement.applicableActions.removeAll {
                            it.type in listOf(ElementActionType.Delete, ElementActionType.Duplicate, ElementActionType.Unlock)
                        }
                }

                // Without a selection, or with an element that may not be moved, Lock and
                // LayerOrderAll are removed.
                if (selectedElements.isEmpty() || selectedElements.any { !it.permitted("element_position") })
                    multiElement.applicableActions.removeAll { it.type in listOf(ElementActionType.Lock, ElementActionType.LayerOrderAll) }

                // A clip keeps only delete, duplicate, replace video, view video and remove
                // background, ordered by type.
                if (selectedClip) {
                    multiElement.applicableActions.removeAll {
                        it.type != ElementActionType.Delete &&
                        it.type != ElementActionType.Duplicate &&
                        it.type != ElementActionType.ReplaceVideo &&
                        it.type != ElementActionType.ViewVideo &&
                        it.type != ElementActionType.RemoveBackground
                    }

                    multiElement.applicableActions.sortBy { it.type.ordinal }
                } else {
                    // forAllElements is true when every element shown is also selected.
                    val forAllElements = selectedElements.size == editorElements.size
                    val p = panelFragment

                    // An existing Group is removed if any selected element forbids grouping;
                    // otherwise Group is added when all elements are selected.
                    if (multiElement.applicableActions.any { it.type == ElementActionType.Group }) {
                        if (selectedElements.any { !it.permitted("element_grouping") })
                            multiElement.applicableActions.removeAll { it.type == ElementActionType.Group }
                    } else if (forAllElements) {
                        multiElement.applicableActions += ElementActionItem(this, ElementActionType.Group, multiElement)
                    }

                    // Layers is added when all are selected and no panel is open.
                    if (forAllElements && p == null) {
                        multiElement.applicableActions += ElementActionItem(this, ElementActionType.Layers, multiElement)
                    }

                    multiElement.applicableActions.sortBy { it.type.ordinal }

                    // After sorting, Group is moved to just after Layers, or to the front when a
                    // panel is open. With Layers at 0, Group ends up at 1.
                    if (forAllElements) {
                        val group = multiElement.applicableActions.find { it.type == ElementActionType.Group }

                        if (group != null) {
                            // Put Group right after Layers, or first when a panel is open
                            multiElement.applicableActions.removeAll { it.type == ElementActionType.Group }
                            multiElement.applicableActions.add(if (p == null) multiElement.applicableActions.indexOfFirst { it.type == ElementActionType.Layers } + 1 else 0, group)
                        }
                    }
                }

                multiElement.applicableActions
            }
        }

    /**
     * With joData, the suggest contact dialog tracks the stack trace and that data; without it,
     * the contact error dialog tracks the throwable.
     */
    fun showErrorDialog(t: Throwable, reason: String = "", joData: JSONObject? = null) {
        if (joData != null)
            showSuggestContactDialog(reason) {
                trackEditorEvent(reason, getStackTraceString(t), joData)
            }
        else
            showContactErrorDialog(reason, t) {
                trackEditorEvent(reason, t)
            }
    }

    /**
     * Returns null for a null element and Unit otherwise. The element's EditText action becomes
     * lastActionItem unless an EditText action is already there.
     */
    open fun showTextEditor(element: EditorElement?, animate: Boolean) = element?.let {
        if (lastActionItem?.type != ElementActionType.EditText)
            lastActionItem = it.applicableActions.find { it.type == ElementActionType.EditText }

        selectedElement = it
        pendingText = it.text ?: ""

        val options = it.textOptions()

        // Fixed text options open a restricted picker in the overlay instead of the editor.
        if (!options.isNullOrEmpty()) {
            val restrictedPicker = Screen.RESTRICTED_PICKER.create()
            setArgs(
                restrictedPicker,
                "argOptions" to options.toTypedArray()
            )
            putInt(restrictedPicker, RestrictedContentType.text.ordinal)
            showOverlayFragment(R.string.select_an_option, restrictedPicker)
        } else if (it.permitted("text_change_content") && panelFragment == null) {
            runAfterDelay(if (animate) 500L else 0L) {
                elementDict.put(it.type.key, it.permissions)
                doWhenRunning {
                    // The row index comes from items.indexOf, which is -1 when the action is not
                    // among the current rows.
                    lastActionItem?.let { action -> processElementAction(action, items.indexOf(action)) }
                }
            }
        }
        Unit
    }

    /**
     * Sets the overlay title, then shows the fragment in the main container with animation.
     */
    fun showOverlayFragment(stringRes: Int, f: ScreenFragment) {
        tvEditorOverlayTitle.setText(stringRes)
        showScreen(f, R.id.container, Transition.OPEN, true)
    }

    /**
     * Returns null for a null element and Unit otherwise. It opens the font picker with the
     * element's text, font family, style and rounded font size, using 0 without text settings.
     */
    open fun showFontPicker(element: EditorElement?, animate: Boolean) = element?.let {
        if (lastActionItem?.type != ElementActionType.TextFont)
            lastActionItem = it.applicableActions.find { it.type == ElementActionType.TextFont }

        selectedElement = it
        pendingText = it.text ?: ""

        elementDict.put(it.type.key, it.permissions)

        val restrictedPicker = Screen.PULL_OUT_FONT_PICKER.create()

        setArgs(
            restrictedPicker,
            "argElementType" to it.type.ordinal,
            "argStyle" to (it.textSettings?.font?.style ?: ""),
            "argFamilyIsUploaded" to (it.textSettings?.font?.fontFamily?.hasContext() == true)
        )
        putText(restrictedPicker, it.text)
        putFamily(restrictedPicker, it.textSettings?.font?.fontFamily?.family)
        putInt(restrictedPicker, it.textSettings?.let { settings -> toRoundedInt(settings.fontSize) } ?: 0)

        // animate sends the arguments to the open picker as cmdSilentUpdate; otherwise a new
        // picker is shown in the main container.
        if (animate) {
            args(restrictedPicker).putString("argRestrictions", elementDict.toString())
            Event("cmdSilentUpdate", restrictedPicker.arguments).post(0L)
        } else {
            doWhenRunning {
                showScreen(restrictedPicker, R.id.container, Transition.OPEN, true)
            }
        }
        Unit
    }

    /**
     * Returns true once the subclass supplies a pull-out fragment and no panel is open, and false
     * otherwise.
     */
    fun showLayers(animate: Boolean = false): Boolean {
        if (panelFragment == null) {
            getPullOutFragment(animate)?.let { fragment ->
                if (elements.containsMatch { it.showLayers() }) {
                    selectedElements = elements
                    setCachedItems(getApplicableActionsForElements())
                }

                doWhenRunning {
                    EditorActivityShowLayersAction(fragment)(this)
                }
                return true
            }
        }
        return false
    }

    /**
     * In portrait the tool menu scrolls horizontally; in landscape it keeps the base class's
     * orientation.
     */
    override fun setupLayoutManager() {
        super.setupLayoutManager()

        if (!isLandscape)
            (layoutManager as LinearLayoutManager).orientation = RecyclerView.HORIZONTAL
    }

    /**
     * Selection from a set never jumps to tools.
     */
    open fun selectElementSet(elements: Set<EditorElement>) {
        selectElements(elements.toList(), false)
    }

    /**
     * pullOutState.expanded stores the opposite of the app bar: an expanded app bar means a
     * collapsed pull-out.
     */
    override fun setAppBarExpanded(expanded: Boolean) {
        pullOutState.expanded = !expanded
        appBarLayout?.setExpanded(expanded)
        animateExpandChevron()
    }

    /**
     * @return `true` if the pull out picker was visible and was able to be hidden
     */
    fun hidePullOutPicker(): Boolean {
        // Returns whether the pull-out was shown before the call; a hidden pull-out is left
        // untouched.
        return pullOutState.shown.also { wasOpen ->
            if (wasOpen) {
                // While dragging, the editor action view is made fully visible again.
                if (canDragElements()) {
                    rlEditorAction.alpha = 1f
                    rlEditorAction.visibility = View.VISIBLE
                }

                togglePullOutPicker(false, null)
            }
        }
    }

    /**
     * @return `true` if there was a tray of secondary tools to dismiss
     */
    fun hideSecondaryToolsIfOpen(): Boolean {
        // anchorView is cleared before the hide animation, so a tray opened during the animation
        // is not hidden by its completion.
        return (anchorView != null).also {
            if (it) {
                hideKeyboardForContext(this)
                anchorView?.let { view ->
                    anchorView = null
                    view.hideView(onComplete = {
                        if (anchorView == null) view.visibility = View.GONE
                    })
                    // The app bar's scroll offset is reset to 0.
                    appBarLayout?.let { setScrollOffset(it, 0) }
                }
            }
        }
    }

    /**
     * Hides the keyboard, any tray and the pull-out, in that order.
     */
    fun resetEditor() {
        hideKeyboardForContext(this)
        hideSecondaryToolsIfOpen()
        hidePullOutPicker()
    }

    /**
     * Installs two layout listeners and keeps their cleaners: one for coordinator height changes
     * and one for the keyboard.
     */
    fun initializeKeyboardHeightObserver() {
        val isArcEditor = isArcDevice
        var lastHeight = getPullOutMaxHeight()

        // Lays the pull out picker out again whenever the coordinator's height changes
        pullOutPickerOutSubtitle = coordinatorLayout?.addLayoutListener(null, immediate = true) {
            val h = getPullOutMaxHeight()

            // When the coordinator's height changes, a shown pull-out is re-sized; otherwise the
            // app bar is expanded.
            if (h != lastHeight) {
                lastHeight = h

                if (pullOutState.shown)
                    togglePullOutPicker(
                        true,
                        pullOutState.desiredHeight,
                        true,
                        pullOutState.fullscreen,
                        pullOutState.forceHeight
                    )
                else
                    setAppBarExpanded(true)
            }
        }

        // The keyboard height is the part of the decor view that is not visible
        pullOutPickerInSubtitle = rlEditorView.addLayoutListener(null, immediate = true) {
            // The keyboard offset is the decor view height minus the visible frame, so 2000 - 1200
            // = 800px.
            val r = Rect()
            window.decorView.getWindowVisibleDisplayFrame(r)
            val visibleHeight = r.height()

            // lastVisibleHeight starts at 0, so the first pass always counts as a change.
            if (visibleHeight != lastVisibleHeight) {
                val newKeyboardOffset = window.decorView.height - visibleHeight

                // On ARC with the pull-out shown, an opening keyboard sizes the picker to
                // offsetFromKeyboard plus the keyboard offset, and a null offset gives a null
                // height. Closing the keyboard clears focus and hides the picker.
                if (isArcEditor && pullOutState.shown) {
                    if (newKeyboardOffset > 0) {
                        toolMenuVisible = false
                        appBarLayout?.let {
                            setScrollOffset(it, 0)
                        }

                        if (pullOutState.shown)
                            togglePullOutPicker(true, pullOutState.offsetFromKeyboard?.plus(newKeyboardOffset), true)
                    } else if (keyboardOffset > 0) {
                        window?.currentFocus?.clearFocus()
                        hidePullOutPicker()
                    }
                } else if (pullOutState.shown) {
                    togglePullOutPicker(
                        true,
                        pullOutState.desiredHeight,
                        true,
                        pullOutState.fullscreen,
                        pullOutState.forceHeight
                    )
                }

                // Both values are stored for the next comparison.
                keyboardOffset = newKeyboardOffset
                lastVisibleHeight = visibleHeight
            }
        }
    }

    /**
     * Returns 0 until the coordinator is measured; togglePullOutPicker then waits for a layout.
     */
    fun getPullOutMaxHeight() = coordinatorLayout?.measuredHeight ?: 0

    /**
     * A null behavior removes dragging of the app bar.
     */
    fun applyCoordinatorBehavior(behavior: NestedScrollViewBehavior?) {
        (appBarLayout?.layoutParams as? CoordinatorLayout.LayoutParams)
            ?.behavior = behavior
    }

    override fun finish() {
        // The pending action runs before the activity finishes.
        pendingAction2?.invoke()

        super.finish()
    }

    override fun handleScreenBack(): Boolean {
        hideKeyboardForContext(this)
        applySystemUiVisibility()

        return super.handleScreenBack()
    }

    /**
     * Cleaner for the keyboard listener on rlEditorView; the Out cleaner below belongs to the
     * coordinator listener.
     */
    var pullOutPickerInSubtitle: LayoutListenerCleaner? = null
    var pullOutPickerOutSubtitle: LayoutListenerCleaner? = null

    fun clearLayoutListeners() {
        pullOutPickerOutSubtitle?.let { LayoutListenerCleaner.clearListeners(it, coordinatorLayout, null, null, 6) }
        pullOutPickerInSubtitle?.let { LayoutListenerCleaner.clearListeners(it, rlEditorView, null, null, 6) }
    }

    /**
     * Hides the progress unless lockImmediately is true and the bar is determinate.
     */
    open fun hideProgress(lockImmediately: Boolean) {
        (!lockImmediately || progressBar.isIndeterminate).let {
            if (it) {
                flProgress.hideView()
            }
        }
    }

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<ElementActionItem> {
        return ElementActionViewHolder(v)
    }

    /**
     * The behavior is created only once and applied again on every call.
     */
    fun setupCoordinatorBehavior() {
        logVerbose("setupCoordinatorBehavior")
        if (scrollBehavior == null) {
            scrollBehavior = NestedScrollViewBehavior(pullOutState).apply {
                setDragCallback(NonDraggableAppBarCallback())
            }
        }

        applyCoordinatorBehavior(scrollBehavior)
    }

    /**
     * Shows the animations showcase only when the orientation's button is visible, and returns
     * whether one was started.
     */
    open fun showAnimationShowcase(): Boolean =
        (if (isLandscape) bAnimationL else bAnimationP).run {
            visibility == View.VISIBLE && showShowcase(
                showcaseTarget(
                    this,
                    "${getResString(R.string.page_animations)} ${getResString(R.string.beta)}",
                    getResString(R.string.set_transitions_between_pages_animate_elements_together_etc),
                    false
                ),
                R.string.prefsShowcaseLayers,
                onAction = { action: TapTargetAction ->
                    if (action == TapTargetAction.CLICK || action == TapTargetAction.OUTER_CIRCLE_CLICK)
                        setupToolbar()
                },
                manualStart = true
            ) != null
        }

    /**
     * Shows the progress when asked to lock the UI or when it is not yet visible, and always sets
     * it indeterminate.
     */
    fun showProgress(lockUi: Boolean) {
        if (lockUi || flProgress.visibility != View.VISIBLE) {
            flProgress.showView()
            progressBar.isIndeterminate = true
        }
    }

    fun hideActionsBar(hide: Boolean) {
        // The actions bar stays hidden while dragging.
        val visibility = if (!hide && !canDragElements()) View.VISIBLE else View.GONE
        if (isLandscape)
            llEditorRightBar.visibility = visibility
        else
            llEditorBottomBar.visibility = visibility
    }

    fun hideToolbars(hide: Boolean) {
        // While dragging, the toolbars can only be hidden.
        if (canDragElements() && !hide) return
        val visibility = if (hide) View.GONE else View.VISIBLE
        toolbar?.visibility = visibility
        if (isLandscape)
            rlEditorLeftBar.visibility = visibility
        else
            rlEditorTopBar.visibility = visibility
    }

    override fun applyWindowFlags() {
        // Translucent status and navigation flags are cleared when the bars are opaque, in
        // portrait multi-window, or on ARC.
        if (opaqueSystemBars || !isLandscape && isInMultiWindow() || isArcDevice)
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
    }

    /**
     * An exception thrown by an action is logged and shown in an error dialog instead of
     * propagating.
     */
    override fun onItemClick(v: View, position: Int) {
        val item = items[position]
        try {
            trackElementAction(item.type.name)
            processElementAction(item, position, view = v, fromUser = true)
        } catch (e: Throwable) {
            logException(Exception("Error processing element ${item.editorElement.type}, action ${item.type}", e))
            showErrorDialog(e)
        }
    }

    override fun showScreen(
        screen: ScreenFragment,
        containerId: Int,
        transition: Transition?,
        animate: Boolean,
        allowStateLoss: Boolean,
        isRoot: Boolean
    ) {
        // Waits for the running state and delegates to EditorActivityShowScreen; superShow is the
        // direct path.
        doWhenRunning {
            EditorActivityShowScreen(containerId, screen, this, transition, animate, allowStateLoss, isRoot).invoke(this)
        }
    }

    /**
     * Created once by setupCoordinatorBehavior and then reused.
     */
    var scrollBehavior: NestedScrollViewBehavior? = null

    open val titleRes: Int = 0

    /**
     * Last keyboard height in pixels; 0 when the keyboard is closed.
     */
    var keyboardOffset = 0

    var lastVisibleHeight = 0


    fun setPullOutLocked(value: Boolean) {
        // Setting the current value does nothing.
        if (pullOutState.locked == value) return

        logVerbose("Locking pullout picker: $value")

        // Unlocking expands the app bar and restores the drag behavior; locking collapses it and
        // removes the behavior.
        if (!value) {
            setAppBarExpanded(true)

            setupCoordinatorBehavior()
        } else {
            setAppBarExpanded(false)

            logVerbose("clearCoordinatorBehavior")

            applyCoordinatorBehavior(null)
        }

        pullOutState.locked = value

        // The pull-out must stretch to reach the lock when its locked height is smaller than the
        // desired height, and then a divider is shown.
        val requiredExpandToLockHeight = (value
                && pullOutState.lockedHeight != null
                && pullOutState.desiredHeight != null
                && pullOutState.lockedHeight!! < pullOutState.desiredHeight!!)

        vDividerLimitedHeight?.visibility = if (requiredExpandToLockHeight) View.VISIBLE else View.GONE

        (rlPullOutContainer?.layoutParams)?.run {
            val lockedHeight = if (value) pullOutState.lockedHeight else null

            // When locked, the container height is the locked height minus the fake scroll view
            // and, if stretching, 0.5dp. For example 900 - 60 - 1 = 839px. Unlocked, it wraps its
            // content.
            height = if (lockedHeight != null) {
                lockedHeight - nsvExpandFakeScrollView.measuredHeight - if (requiredExpandToLockHeight)
                    dpToPx(0.5f).toInt() else 0
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }

        rlPullOutContainer?.requestLayout()

        // The chevron points down while locked.
        animateExpandChevron()
    }

    open fun showcaseOrderPrint(): Boolean {
        val bPrint = if (isLandscape) bPrintL else bPrintP

        // Only a visible print button gets its showcase. A click then calls onPanelClosed, and an
        // outer-circle tap calls onShowcaseDismissed.
        return if (bPrint.visibility == View.VISIBLE)
            showShowcase(
                createTapTarget(
                    bPrint,
                    R.string.order_print,
                    R.string.print_professionally_at_the_lowest_prices_etc
                ),
                R.string.prefsShowcasePrint,
                0,
                false,
                false,
                true
            ) {
                when (it) {
                    TapTargetAction.CLICK -> onPanelClosed()
                    TapTargetAction.OUTER_CIRCLE_CLICK -> {
                        onShowcaseDismissed()
                    }
                    else -> {}
                }
            } != null
        else
            false
    }

    fun trackElementAction(action: String) {
        Analytics.logEvent(
            "Editor action clicked",
            mapOf("action" to action)
        )
    }

    /**
     * Chains the showcases from pages to export to print. Every step that cannot show the next one
     * calls onShowcaseDismissed.
     */
    open fun showcasePagesAndExport() {
        showShowcase(
            createTapTarget(
                if (isLandscape) bPagesL else bPagesP,
                R.string.pages,
                R.string.view_edit_add_and_remove_pages
            ),
            showcasePrefsKey,
            0,
            false,
            false,
            true
        ) { pagesShowcaseAction ->
            when (pagesShowcaseAction) {
                TapTargetAction.CLICK,
                TapTargetAction.OUTER_CIRCLE_CLICK -> {
                    // The export step runs only if its preference says it has not been shown yet.
                    if (shouldShowShowcase(R.string.prefsShowcaseEditorMore)) {
                        val exportTarget = createTapTarget(
                            if (isLandscape) llExportL else llExportP,
                            R.string.export,
                            R.string.editor_customize_button_hint
                        )
                        // The radius is half the button's size in dp, using height in landscape
                        // and width in portrait: 96px at density 2 is 48dp, so the radius is 24dp.
                        exportTarget.radiusDp = pxToDp(if (isLandscape) llExportL.height else llExportP.width) / 2
                        showShowcase(
                            exportTarget,
                            R.string.prefsShowcaseEditorMore,
                            0,
                            false,
                            false,
                            true
                        ) {
                            when (it) {
                                TapTargetAction.CLICK,
                                TapTargetAction.OUTER_CIRCLE_CLICK -> {
                                    if (!showcaseOrderPrint())
                                        onShowcaseDismissed()
                                }
                                else -> {}
                            }
                        }
                    } else {
                        if (!showcaseOrderPrint())
                            onShowcaseDismissed()
                    }
                }
                else -> {}
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request 9103 with RESULT_OK passes the "item" extra to the colour callback, or 0 when it
        // is missing. Every other result, including a cancelled 9103, is posted as
        // cmdPickerOnActivityResult.
        if (requestCode == 9103 && resultCode == Activity.RESULT_OK) {
            if (currentScreen?.screen == Screen.PULL_OUT_COLOR_PICKER) {
                setAppBarExpanded(true)
            }

            colorCallback?.invoke(data?.getIntExtra("item", 0) ?: 0)
        } else {
            Event("cmdPickerOnActivityResult", number = requestCode, data = resultCode, extra = data).post(0L)
        }
    }

    fun trackEditorAction(button: String) {
        Analytics.logEvent(
            "Editor button clicked",
            mapOf("button" to button)
        )
    }

    /**
     * Opens, closes or re-sizes the pull-out from the coordinator's measured height, then records
     * the outcome in pullOutState.
     */
    open fun togglePullOutPicker(
        on: Boolean,
        desiredHeight: Int?,
        forceUpdate: Boolean = false,
        fullscreen: Boolean = false,
        forceHeight: Boolean = false
    ) {
        val maxHeight = getPullOutMaxHeight()
        val screen = currentScreen

        // Closing resets the tab tints, the panel container, chevron and title, shows the element
        // actions, hides the keyboard and runs pending transactions. It then expands the app bar
        // and restores pan mode.
        if (!on) {
            ivElementsL.setImageTint(getPrimaryIconColor(this))
            ivElementsP.setImageTint(getPrimaryIconColor(this))
            tvElementsL.setTextColor(getSecondaryIconColor(this))
            tvElementsP.setTextColor(getSecondaryIconColor(this))
            ivImagesL.setImageTint(getPrimaryIconColor(this))
            ivImagesP.setImageTint(getPrimaryIconColor(this))
            tvImagesL.setTextColor(getSecondaryIconColor(this))
            tvImagesP.setTextColor(getSecondaryIconColor(this))
            ivTextsL.setImageTint(getPrimaryIconColor(this))
            ivTextsP.setImageTint(getPrimaryIconColor(this))
            tvTextsL.setTextColor(getSecondaryIconColor(this))
            tvTextsP.setTextColor(getSecondaryIconColor(this))
            ivVideosL.setImageTint(getPrimaryIconColor(this))
            ivVideosP.setImageTint(getPrimaryIconColor(this))
            tvVideosL.setTextColor(getSecondaryIconColor(this))
            tvVideosP.setTextColor(getSecondaryIconColor(this))
            ivPagesL.setImageTint(getPrimaryIconColor(this))
            ivPagesP.setImageTint(getPrimaryIconColor(this))
            tvPagesL.setTextColor(getSecondaryIconColor(this))
            tvPagesP.setTextColor(getSecondaryIconColor(this))

            setPanelOpen(panelFragment != null)

            ivExpandChevron.visibility = View.VISIBLE

            tvPickerTitle.visibility = View.GONE
            tvPickerTitle.text = null

            setElementActionsHidden(false)

            hideKeyboardForContext(this)

            doWhenRunning { supportFragmentManager.executePendingTransactions() }

            setAppBarExpanded(true)

            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            applySystemUiVisibility()

            pullOutState.offsetFromKeyboard = null
        }

        // Pages, and video parts that can't take another part, close the tool menu
        if (!on && items.any { it.editorElement.type == ElementType.page || it.editorElement.type == ElementType.videoPart && it.editorElement.applicableActions.none { it.type == ElementActionType.PartAdd } }) {
            // Closing with a page or a fixed video part among the rows hides the tool menu without
            // animation.
            toggleToolMenu(false, false)
        } else {
            when (screen?.screen) {
                // The text editor and animations pickers hide the tool menu while open and show it
                // on close, provided there are elements.
                Screen.PULL_OUT_TEXT_EDITOR, Screen.PULL_OUT_ANIMATIONS -> {
                    if (elements.isNotEmpty())
                        toggleToolMenu(!on, false)
                }
                else -> {
                    // Leave as is
                }
            }
        }

        // At 0 nothing is measured yet, and the call is deferred below.
        if (maxHeight > 0) {
            // The height is capped at half the coordinator, or at its full height when forced.
            // With 1600px and a request of 1000, that gives min(1000, 800) = 800. Forced with a
            // 60px fake scroll view it gives min(1060, 1600) = 1060.
            val newHeight = if (on && desiredHeight != null)
                min(
                    desiredHeight + (if (forceHeight && !pullOutState.expanded) nsvExpandFakeScrollView.let { if (it.isVisible) it.height else 0 } else 0),
                    maxHeight / if (forceHeight) 1 else 2
                )
            else
                null

            // A forced height subtracts the app bar offset unless locked. The offset is 0 or
            // negative, so 1060 - (-200) = 1260.
            val newAppBarHeight = if (newHeight != null && forceHeight)
                newHeight - (if (pullOutState.locked) 0 else appBarOffset)
            else
                ViewGroup.LayoutParams.MATCH_PARENT

            // When locked and the container has a fixed height, it is re-sized like
            // setPullOutLocked, with the 0.5dp divider when stretching.
            if (newHeight != null && desiredHeight != null && pullOutState.locked && !(rlPullOutContainer?.layoutParams?.height == ViewGroup.LayoutParams.WRAP_CONTENT)) {
                val willExpandToLockHeight = newHeight < desiredHeight

                val newPullOutContainerHeight = newHeight - (nsvExpandFakeScrollView.let { if (it.isVisible) it.measuredHeight else 0 }) - if (willExpandToLockHeight)
                    dpToPx(0.5f).toInt() else 0

                if (newPullOutContainerHeight != rlPullOutContainer?.layoutParams?.height) {
                    rlPullOutContainer?.layoutParams?.run {
                        height = newPullOutContainerHeight
                    }

                    rlPullOutContainer?.requestLayout()
                }
            }

            // The wrapper is laid out again only when its height changes.
            if (flPullOutWrapper.layoutParams.height != newAppBarHeight) {
                flPullOutWrapper.layoutParams.height = newAppBarHeight
                flPullOutWrapper.requestLayout()
            }

            if (!fullscreen) {
                // An expanded or forced pull-out hides the element actions bar.
                if (pullOutState.expanded || forceHeight) {
                    setElementActionsHidden(true)

                    rlElementActionsBar.visibility = View.GONE
                }

                // Repeating the same state without force just expands the app bar, and returns
                // early, leaving pullOutState unchanged, when the height is also the same.
                if (pullOutState.shown == on && !forceUpdate) {
                    setAppBarExpanded(true)

                    if (desiredHeight == pullOutState.desiredHeight) return
                }

                // Closing gives the app bar the full height; opening leaves it the rest: 1600 -
                // 800 = 800, or half without a height.
                val height = if (!on) {
                    onPanelFragmentChanged(screen)
                    ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    if (newHeight != null) {
                        maxHeight - newHeight
                    } else {
                        maxHeight / 2
                    }
                }

                logVerbose("togglePullOutPicker: $on, $height ($desiredHeight, $newHeight)")

                appBarLayout?.layoutParams?.height = height
                appBarLayout?.requestLayout()

                // Nested scrolling is locked 200ms later when a height was set.
                if (on && newHeight != null)
                    Event("cmdToggleNestedScrollingLock", flag = true).post(200L)
            } else if (on) {
                setAppBarExpanded(false)
                Event("cmdToggleNestedScrollingLock", flag = true).post(200L)
            }

            // lockedHeight holds the computed height even while the pull-out is not locked.
            pullOutState.shown = on
            pullOutState.fullscreen = fullscreen
            pullOutState.forceHeight = forceHeight
            pullOutState.desiredHeight = desiredHeight
            pullOutState.lockedHeight = newHeight
        } else {
            // Not measured yet, so try again once the layout is done
            coordinatorLayout!!.addLayoutListener(null, { it.height != maxHeight }) {
                togglePullOutPicker(on, desiredHeight, forceUpdate, fullscreen, forceHeight)
            }
        }
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()

        // The overlay hides when the back stack or the main container is empty.
        if (supportFragmentManager.backStackEntryCount == 0 || container.childCount == 0)
            llEditorOverlay.visibility = View.GONE

        setElementActionsHidden(false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Balloons are closed before the base class handles the change.
        dismissBalloonPopups()
        super.onConfigurationChanged(newConfig)

        // On long-aspect phones that are not large tablets or ARC, the status bar is translucent
        // only in landscape.
        if (!isLargeTablet && isLongAspectScreen(this) && !isArcDevice) {
            if (isLandscape)
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            else
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            applySystemUiVisibility(true)
        }

        updateEditorLayout()

        // Restore the pull-out once the app bar has been laid out for the new configuration
        appBarLayout?.onLaidOut {
            if (pullOutState.shown)
                togglePullOutPicker(true, pullOutState.desiredHeight, true, pullOutState.fullscreen, pullOutState.forceHeight)
            else
                hidePullOutPicker()
        }

        if (selectedElement == null)
            hideKeyboard()

        updateActionBars()

        // Any bottom margin on the coordinator is reset to 0, and insets are requested again.
        val params = coordinatorLayout?.layoutParams as? ViewGroup.MarginLayoutParams
        if (params != null && params.bottomMargin != 0) {
            params.bottomMargin = 0
            coordinatorLayout?.requestLayout()
        }
        coordinatorLayout?.requestApplyInsets()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts equal to the action bar height, so no extra toolbar margin is applied at first.
        lastTranslation = ToolbarActivity.actionBarHeight

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var wasDragging = false

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Every state other than dragging reapplies the system UI; dragging only flags it.
                if (newState != RecyclerView.SCROLL_STATE_DRAGGING)
                    applySystemUiVisibility()
                else
                    wasDragging = true
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                dismissBalloonPopups()

                // Actions scroll horizontally unless the editor is in landscape
                val horizontal = !isLandscape
                val scrollOffset = if (horizontal) recyclerView.computeHorizontalScrollOffset() else recyclerView.computeVerticalScrollOffset()

                // Fade the hints in over the first 20dp of scrolling at either end
                val alphaLeft = scrollOffset / dpToPx(20f)
                findViewById<View>(R.id.vActionsFadeLeft).alpha = alphaLeft
                findViewById<View>(R.id.ivScrollHintLeft).alpha = alphaLeft

                val scrollRange = if (horizontal) recyclerView.computeHorizontalScrollRange() else recyclerView.computeVerticalScrollRange()
                val size = if (horizontal) recyclerView.width else recyclerView.height
                val thresholdPx = dpToPx(20f)
                // This simplifies to the distance left to scroll divided by 20dp, so 10dp before
                // the end gives 0.5.
                val alphaRight = 1f - (scrollRange - size - scrollOffset - thresholdPx) / -thresholdPx
                findViewById<View>(R.id.vActionsFadeRight).alpha = alphaRight
                findViewById<View>(R.id.ivScrollHintRight).alpha = alphaRight
                // A hint is clickable only when it is more than half visible.
                findViewById<View>(R.id.ivScrollHintLeft).isClickable = alphaLeft > 0.5f
                findViewById<View>(R.id.ivScrollHintRight).isClickable = alphaRight > 0.5f

                // The first horizontal scroll after a drag reapplies the system UI without a
                // scrim.
                if (dx != 0 && wasDragging) {
                    wasDragging = false
                    applySystemUiVisibility(withSystemBarScrim = false)
                }
            }
        })

        // System UI visibility changes go to FullscreenVisibilityListener.
        window.decorView.setOnSystemUiVisibilityChangeListener(FullscreenVisibilityListener(this))

        findViewById<View>(R.id.ivScrollHintLeft).setOnClickListener(EditorToolbarClickListener(this, 0))
        findViewById<View>(R.id.ivScrollHintRight).setOnClickListener(EditorMenuClickListener(this, 0))

        // On narrow screens, undo and redo sit between the multimedia and export groups instead of
        // centred.
        if (landscapeSize.x <= 320) {
            // Narrow screens: place undo/redo between the multimedia and export groups instead of centering it
            (findViewById<LinearLayout>(R.id.llUndoRedoP).layoutParams as RelativeLayout.LayoutParams).apply {
                removeRule(RelativeLayout.CENTER_IN_PARENT)
                addRule(RelativeLayout.CENTER_VERTICAL)
                addRule(RelativeLayout.END_OF, R.id.llMultimediaP)
                addRule(RelativeLayout.START_OF, R.id.llExportP)
            }
            (findViewById<LinearLayout>(R.id.llUndoRedoL).layoutParams as RelativeLayout.LayoutParams).apply {
                removeRule(RelativeLayout.CENTER_IN_PARENT)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                addRule(RelativeLayout.BELOW, R.id.llMultimediaL)
                addRule(RelativeLayout.ABOVE, R.id.llExportL)
            }
        }

        val ivAppLogoSmall = findViewById<ImageView>(R.id.ivAppLogoSmall)
        ivAppLogoSmall.showCompanyLogo(false, ivAppLogoSmall.layoutParams.height, R.drawable.app_logomark)

        findViewById<ImageView>(R.id.ivAppLogo).showCompanyLogo(size = null, fallbackDrawable = R.drawable.app_logo_full)

        // The PDF and video flavours show the app name instead of the logo.
        if (isPdfFlavor || isVideoFlavor) {
            findViewById<View>(R.id.ivAppLogo)?.visibility = View.GONE
            findViewById<View>(R.id.tvAppName)?.visibility = View.VISIBLE
        }

        // The layout is set for the orientation before listeners are attached.
        updateEditorLayout()

        // Initialize bottom buttons
        findViewById<View>(R.id.bAdd).setOnClickListener(EditorMenuClickListener(this, 1))

        // Each bar button in both sets gets a click listener and a toast with its label on long
        // click.
        findViewById<View>(R.id.bUndoL).setOnClickListener(EditorToolbarClickListener(this, 5))
        findViewById<View>(R.id.bUndoP).setOnClickListener(EditorMenuClickListener(this, 8))
        findViewById<View>(R.id.bUndoL).setToastOnLongClick(R.string.undo)
        findViewById<View>(R.id.bUndoP).setToastOnLongClick(R.string.undo)

        findViewById<View>(R.id.bRedoL).setOnClickListener(EditorBottomClickListener(this, 8))
        findViewById<View>(R.id.bRedoP).setOnClickListener(EditorToolbarClickListener(this, 9))
        findViewById<View>(R.id.bRedoL).setToastOnLongClick(R.string.redo)
        findViewById<View>(R.id.bRedoP).setToastOnLongClick(R.string.redo)

        findViewById<View>(R.id.bShareL).setOnClickListener(EditorMenuClickListener(this, 9))
        findViewById<View>(R.id.bShareP).setOnClickListener(EditorBottomClickListener(this, 9))
        findViewById<View>(R.id.bShareL).setToastOnLongClick(R.string.share)
        findViewById<View>(R.id.bShareP).setToastOnLongClick(R.string.share)

        findViewById<View>(R.id.bDownloadL).setOnClickListener(EditorToolbarClickListener(this, 10))
        findViewById<View>(R.id.bDownloadP).setOnClickListener(EditorMenuClickListener(this, 10))
        findViewById<View>(R.id.bDownloadL).setToastOnLongClick(R.string.download)
        findViewById<View>(R.id.bDownloadP).setToastOnLongClick(R.string.download)

        findViewById<View>(R.id.bPrintL).setOnClickListener(EditorBottomClickListener(this, 10))
        findViewById<View>(R.id.bPrintP).setOnClickListener(EditorBottomClickListener(this, 1))
        findViewById<View>(R.id.bPrintL).setToastOnLongClick(R.string.order_print)
        findViewById<View>(R.id.bPrintP).setToastOnLongClick(R.string.order_print)

        findViewById<View>(R.id.bMoreL).setOnClickListener(EditorToolbarClickListener(this, 2))
        findViewById<View>(R.id.bMoreP).setOnClickListener(EditorMenuClickListener(this, 2))
        findViewById<View>(R.id.bMoreL).setToastOnLongClick(R.string.more_options)
        findViewById<View>(R.id.bMoreP).setToastOnLongClick(R.string.more_options)

        findViewById<View>(R.id.bAnimationL).setOnClickListener(EditorBottomClickListener(this, 2))
        findViewById<View>(R.id.bAnimationP).setOnClickListener(EditorToolbarClickListener(this, 3))
        findViewById<View>(R.id.bAnimationL).setToastOnLongClick(R.string.animations)
        findViewById<View>(R.id.bAnimationP).setToastOnLongClick(R.string.animations)

        findViewById<View>(R.id.bLayersP).setOnClickListener(EditorMenuClickListener(this, 3))
        findViewById<View>(R.id.bLayersL).setOnClickListener(EditorBottomClickListener(this, 3))
        findViewById<View>(R.id.bLayersP).setToastOnLongClick(R.string.layers)
        findViewById<View>(R.id.bLayersL).setToastOnLongClick(R.string.layers)

        findViewById<View>(R.id.bElementsP).setOnClickListener(EditorToolbarClickListener(this, 4))
        findViewById<View>(R.id.bElementsL).setOnClickListener(EditorMenuClickListener(this, 4))
        findViewById<View>(R.id.bImagesP).setOnClickListener(EditorBottomClickListener(this, 4))
        findViewById<View>(R.id.bImagesL).setOnClickListener(EditorMenuClickListener(this, 5))
        findViewById<View>(R.id.bTextsP).setOnClickListener(EditorBottomClickListener(this, 5))
        findViewById<View>(R.id.bTextsL).setOnClickListener(EditorToolbarClickListener(this, 6))
        findViewById<View>(R.id.bVideosP).setOnClickListener(EditorMenuClickListener(this, 6))
        findViewById<View>(R.id.bVideosL).setOnClickListener(EditorBottomClickListener(this, 6))
        findViewById<View>(R.id.bPagesP).setOnClickListener(EditorToolbarClickListener(this, 7))
        findViewById<View>(R.id.bPagesL).setOnClickListener(EditorMenuClickListener(this, 7))
        findViewById<View>(R.id.bCancel).setOnClickListener(EditorBottomClickListener(this, 7))
        findViewById<View>(R.id.bAccept).setOnClickListener(EditorToolbarClickListener(this, 8))

        log("initializePullOutPicker")
        // Touches on the pull-out wrapper and the fake scroll view go to their listeners before
        // the behavior is installed.
        findViewById<View>(R.id.llPullOutWrapper).setOnTouchListener(EditorTouchListener(this, 1))
        findViewById<View>(R.id.nsvExpandFakeScrollView).setOnTouchListener(ActivityTouchListener(this, 2))
        setupCoordinatorBehavior()

        // Bottom insets go to BottomInsetsListener.
        coordinatorLayout?.let { ViewCompat.setOnApplyWindowInsetsListener(it, BottomInsetsListener(this)) }

        updateActionBars()

        findViewById<View>(R.id.ivExpandChevron).setOnClickListener(EditorBottomClickListener(this, 0))
        findViewById<View>(R.id.bClose).setOnClickListener(EditorToolbarClickListener(this, 1))
    }

    override fun onDestroy() {
        // Balloons are closed before the activity is torn down.
        dismissBalloonPopups()
        super.onDestroy()
    }

    /**
     * toggleToolMenu uses its height as the app bar overlay height, or 0 when it is null.
     */
    var anchor: View? = null

    /**
     * Handles editor commands by name; unknown commands go to handleGlobalEvent.
     */
    @Throws(JSONException::class)
    open fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdColorSelected" -> {
                // The colour picker is closed by expanding the app bar before the callback runs.
                if (currentScreen?.screen == Screen.PULL_OUT_COLOR_PICKER)
                    setAppBarExpanded(true)

                colorCallback?.invoke(event.number)
            }
            "cmdExpandPullOutPicker" -> if (!pullOutState.locked && !pullOutState.expanded) {
                // Here expanded is false, so the argument is false: the app bar collapses and the
                // pull-out counts as expanded.
                setAppBarExpanded(!pullOutState.fullscreen && pullOutState.expanded)
            }
            "cmdOnLicensedFail" -> {
                // Only the editor whose hashCode matches the event number reacts to licence
                // results.
                if (event.number == hashCode()) {
                    disableLicensedControls(true)
                    showLicenseError()
                }
            }
            "cmdOnLicensedPing" -> { if (event.number == hashCode()) enableLicensedControls() }
            "cmdEditorCloseAndGo" -> finish()
            "cmdHidePullOutPicker" -> {
                hidePullOutPicker()
            }
            "cmdShowElementActions" -> {
                // The event data must be a List<ElementActionItem>. An empty list hides the tool menu.
                val newItems = event.data as List<ElementActionItem>

                // Animates when the menu was hidden, when the flag asks for it, or when the set of
                // element types changed. Image to image does not animate; image to text does.
                if (newItems.isNotEmpty()) {
                    val animate =
                        if (!toolMenuVisible || event.flag == true)
                            true
                        else {
                            val newTypes = newItems.map { it.editorElement.type }.toSet()
                            val oldTypes = items.map { it.editorElement.type }.toSet()
                            newTypes != oldTypes
                        }

                    setCachedItems(newItems)

                    if (animate)
                        toggleToolMenu(true)
                } else {
                    // An empty list hides the tool menu.
                    toggleToolMenu(false)
                }
            }
            "cmdRequestColors" -> Event("cmdShowColors", arrayListOf<String?>()).post(0)
            "cmdHideLayers" -> {
                // If all are selected, the working list keeps the selection with fresh actions;
                // otherwise the selection is cleared.
                val allSelected = selectedElements.size == elements.size

                if (allSelected) {
                    elements = selectedElements

                    for (element in elements) {
                        element.updateApplicableActions(this)
                    }
                } else {
                    clearSelection()
                }

                // closeLayers gets allSelected as its toolMenu flag, so the picker is hidden only
                // when not all were selected.
                closeLayers(allSelected)

                if (allSelected)
                    setCachedItems(getApplicableActionsForElements())
            }
            "cmdBlockPullOutPicker" -> {
                // Only a shown and unlocked pull-out is blocked: at once with a true flag, after
                // 500ms otherwise.
                if (pullOutState.run { shown && !locked }) {
                    if (event.flag!!) {
                        setAppBarExpanded(false)
                        logVerbose("clearCoordinatorBehavior")
                        applyCoordinatorBehavior(null)
                    } else {
                        runAfterDelay(500) {
                            setAppBarExpanded(false)
                            applyCoordinatorBehavior(null)
                        }
                    }
                }
            }
            "cmdFontSelected" -> {
                (event.data as? FontSettings)?.let {
                    // Only fonts chosen from the editor's brand kit are applied. They set the font
                    // on TextStyleAll rows and bold and italic on their rows.
                    if ((event.extra as? BrandKitContext)?.isEditor == true) {
                        setAppBarExpanded(true)
                        resetActiveAction()
                        applyActionToElements(ElementActionType.TextStyleAll) { element -> element.font = it }
                        applyActionToElements(ElementActionType.Bold) { element -> element.bold = it.isBold }
                        applyActionToElements(ElementActionType.Italic) { element -> element.italic = it.isItalic }
                    }
                }
            }
            "cmdRedo" -> {
                redo()
                trackEditorAction("Redo")
            }
            "cmdUndo" -> {
                undo()
                trackEditorAction("Undo")
            }
            "cmdSetPullOutPickerHeight" -> {
                // Ignored unless the pull-out is shown; the height is forced.
                if (pullOutState.shown)
                    togglePullOutPicker(true, event.number, true, forceHeight = true)
            }
            "cmdExecuteElementAction" -> {
                val type = event.data as ElementActionType
                // Finds the first row offering the type directly or as a child.
                val action =
                    items.firstOrNull { e ->
                        e.type == type || e.children.any { it.type == type }
                    }
                val subAction =
                    if (action?.type != type) action?.children?.firstOrNull { it.type == type }
                    else null

                trackElementAction(type.name)

                // A child runs with its parent's row index and its parent. Failures are reported
                // and toasted, and a missing action is only tracked.
                if (subAction != null) {
                    try {
                        processElementAction(subAction, items.indexOf(action), action, index = event.number)
                    } catch (t: Throwable) {
                        report(Exception("Error processing element ${subAction.editorElement.type}, sub action ${subAction.type}", t))
                        toast(t)
                    }
                } else if (action != null) {
                    try {
                        processElementAction(action, items.indexOf(action), index = event.number)
                    } catch (t: Throwable) {
                        report(Exception("Error processing element ${action.editorElement.type}, action $type", t))
                        toast(t)
                    }
                }
            }
            "cmdShowFontPicker" -> showFontPicker(selectedElement, false)
            "cmdSelectElements" -> {
                val elements = event.data as List<EditorElement>

                // An empty selection hides the tray and clears everything.
                if (elements.isEmpty()) {
                    hideSecondaryToolsIfOpen()
                    clearSelection()
                } else {
                    val elementsById = event.extra as Map<String, EditorElement>
                    // Selected elements are mapped to their roots through the id map; those with
                    // no root are dropped.
                    val toSelect =
                        elements
                            .mapNotNull { it.findRoot(elementsById) }
                            .toSet()
                    val previouslySelectedIds = selectedElements.map { it.id }
                    val ids = toSelect.map { it.id }

                    this@EditorActivity.elements = elements.toMutableList()

                    // With any previous or new id, the roots are selected through the isDirty
                    // path; otherwise the selection is cleared.
                    if (previouslySelectedIds.union(ids).isNotEmpty()) {
                        selectedElements = toSelect.toMutableList()
                        isDirty = true
                        selectElementSet(toSelect)

                        // Going from one selected element to several scrolls the menu to its
                        // start.
                        if (previouslySelectedIds.size == 1 && toSelect.size > 1)
                            scrollTo(0)
                    } else {
                        clearSelection()
                    }

                    // Elements without actions compute them before the rows are built with
                    // forSelection.
                    for (element in elements.filter { it.applicableActions.isEmpty() }) {
                        element.updateApplicableActions(this@EditorActivity)
                    }

                    setCachedItems(getApplicableActionsForElements(true))
                    toggleToolMenu(true)
                }
            }
            "cmdEditElement" -> {
                val element = event.data as? EditorElement

                // Only an editable element different from the current one opens the element
                // picker.
                if (element != selectedElement && element != null && element.type?.isEditable == true)
                    showElementEditor(element, false)
            }
            else -> handleGlobalEvent(event)
        }
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        val previousOffset = appBarOffset
        // Stores the offset for togglePullOutPicker and handleBackPress2.
        appBarOffset = verticalOffset

        currentScreen?.onOffsetChanged(appBarLayout, verticalOffset)

        // Falls back to the screen height before the coordinator is measured.
        val totalScrollRange = getPullOutMaxHeight().takeIf { it > 0 } ?: resources.displayMetrics.heightPixels

        // The expanded flag flips at 30% of the range: with 1600px the threshold is -480, so -500
        // counts as expanded and -400 does not.
        if (verticalOffset > -totalScrollRange * 3 / 10 && pullOutState.expanded) {
            pullOutState.expanded = false
            animateExpandChevron()
        }
        else if (verticalOffset <= -totalScrollRange * 3 / 10 && !pullOutState.expanded) {
            pullOutState.expanded = true
            animateExpandChevron()
        }

        // A fullscreen pull-out hides when pulled down to an offset of 0 or more, unless
        // blockAutoHide is set.
        if (!blockAutoHide && pullOutState.fullscreen &&
            previousOffset < verticalOffset && // only when pulling down
            verticalOffset >= 0
        ) {
            hidePullOutPicker()
        }
        else if (pullOutState.run { shown && isActive() && forceHeight && !locked }) {
            val desiredHeight = pullOutState.desiredHeight

            if (desiredHeight != null && totalScrollRange > 0) {
                val height = minOf(desiredHeight, totalScrollRange) - verticalOffset

                if (flPullOutWrapper.layoutParams.height != height) {
                    flPullOutWrapper.layoutParams.height = height
                    flPullOutWrapper.requestLayout()
                    // A second layout request runs after the next layout pass.
                    runAfterLayout {
                        flPullOutWrapper.requestLayout()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        applySystemUiVisibility()
        updateEditorLayout()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The saved state, including what the base class wrote, is cleared and only a fixed
        // placeholder pair is kept.
        super.onSaveInstanceState(outState)
        // Discard the saved state, keeping only a placeholder entry
        outState.clear()
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // Regaining focus reapplies the system UI.
            applySystemUiVisibility()

            if (!pullOutState.shown)
                hidePullOutPicker()
        }
    }

    /**
     * Shows or hides the tool menu and returns whether its visibility changed.
     */
    fun toggleToolMenu(show: Boolean = !toolMenuVisible, animate: Boolean = true): Boolean {
        val isHidden = canDragElements() && show

        // Showing is refused while dragging and returns false.
        if (isHidden)
            return false

        val wasVisible = toolMenuVisible

        toolMenuVisible = show

        // Every toggle ends the active action and closes balloons.
        resetActiveAction()

        logVerbose("toggling tool menu " + (if (show) "on" else "off"))
        currentAnimator?.cancel()
        recyclerView.scaleX = 1f
        recyclerView.scaleY = 1f

        if (!show) {
            // The fade out keeps the bar visible if the menu was shown again during it.
            rlElementActionsBar.fadeOut(hideWhenDone = true) {
                if (toolMenuVisible)
                    rlElementActionsBar.visibility = View.VISIBLE
            }
        } else if (!animate) {
            // Without animation the bar appears at full opacity at once.
            rlElementActionsBar.run {
                alpha = 1f
                visibility = View.VISIBLE
            }
        } else if (!wasVisible) {
            // A newly shown bar fades in over 300ms, then pulses to 1.2 scale for 200ms and back
            // once.
            rlElementActionsBar.fadeIn(300, {
                val showPropertyHolder = PropertyValuesHolder.ofFloat("scaleX", 1.2f)
                val hidePropertyHolder = PropertyValuesHolder.ofFloat("scaleY", 1.2f)

                currentAnimator = ObjectAnimator.ofPropertyValuesHolder(recyclerView, showPropertyHolder, hidePropertyHolder).apply {
                    duration = 200L
                    repeatCount = 1
                    repeatMode = ObjectAnimator.REVERSE
                    start()
                }
            }) {
                // After the fade, the add-content showcase runs if the menu is still shown and the
                // add button is visible.
                if (!toolMenuVisible || bAdd.visibility != View.VISIBLE) {
                    if (!toolMenuVisible)
                        onToolMenuHidden()
                } else {
                    showcase(
                        showcaseTarget(bAdd, R.string.add_more_content, R.string.editor_add_button_hint),
                        R.string.prefsShowcaseEditorAdd, reversePath = true
                    ) {
                        if (!toolMenuVisible)
                            onToolMenuHidden()
                    }
                }
            }
        } else {
            // An already visible bar only pulses.
            val showPropertyHolder = PropertyValuesHolder.ofFloat("scaleX", 1.2f)
            val hidePropertyHolder = PropertyValuesHolder.ofFloat("scaleY", 1.2f)

            currentAnimator = ObjectAnimator.ofPropertyValuesHolder(recyclerView, showPropertyHolder, hidePropertyHolder).apply {
                duration = 200L
                repeatCount = 1
                repeatMode = ObjectAnimator.REVERSE
                start()
            }
        }

        appBarLayout?.setOverlayHeight(anchor?.height ?: 0)

        return wasVisible != show
    }

    fun animateExpandChevron() {
        // The chevron rotates to 0 when expanded or locked and to 180 otherwise, after 300ms with
        // overshoot.
        ivExpandChevron.animate().rotation(if (pullOutState.expanded || pullOutState.locked) 0f else 180f).setStartDelay(300).setInterpolator(OvershootInterpolator())
    }

    open fun showElementsPanel() {
        // Toggle this panel if it was already open
        if (currentScreen?.screen != Screen.PULL_OUT_ELEMENT_PICKER || !hidePullOutPicker())
            showElementEditor(null, false)
    }

    open fun showPhotosPanel() {
        // Toggle this panel if it was already open
        if (currentScreen?.screen != Screen.PULL_OUT_PHOTO_PICKER || !hidePullOutPicker())
            showPhotoPicker(null, false, false)
    }

    open fun handleBackPress2() {
        var pickerHidden = false
        if (!pullOutState.fullscreen) {
            // Outside fullscreen the picker is hidden only when less than 16dp of the app bar
            // shows: 800 + (-790) = 10 qualifies.
            if ((appBarLayout?.height ?: 0) + appBarOffset < 16.dpToPxInt)
                pickerHidden = hidePullOutPicker()
        } else
            pickerHidden = hidePullOutPicker()

        // If no layers were open to close and no picker was hidden, the editor asks to close.
        if (!closeLayers() && !pickerHidden)
            // closeLayers runs first and always; the close request follows only if neither layers
            // nor the picker closed.
            requestClose()
    }

    abstract fun redo()

    override val isLoading: Boolean
        get() = false

    override fun markLoaded() = Unit

    override fun close() = Unit

    abstract fun refreshElements()

    abstract fun undo()

    override fun isLiftOnScroll() = true

    override fun getFallbackLayoutId() = R.layout.activity_editor_fallback

    /**
     * With the default null, showLayers opens nothing.
     */
    open fun getPullOutFragment(expand: Boolean): ScreenFragment? = null

    override val layoutId: Int
        get() = R.layout.activity_editor

    open val panelFragment: ScreenFragment?
        get() = null
    open val isPropertiesShown: Boolean
        get() = false
    open val isEditingText: Boolean
        get() = false
    abstract fun onPanelClosed()

    abstract fun reloadElements()

    abstract fun onElementsLoaded()
    abstract fun onElementsSaved()

    open fun onPanelFragmentChanged(panelFragment: ScreenFragment?) {}

    abstract fun updateUndoState()

    open val isAddingElement: Boolean
        get() = false
    /**
     * While true, the tool menu cannot be shown and many bars stay hidden.
     */
    open fun canDragElements() = false

    open fun hideKeyboardTools() {}

    /**
     * Returns whether the action was consumed, which decides if cmdElementActionSelected is
     * posted.
     */
    abstract fun moveElementTo(elementFrom: ElementActionItem, fromPosition: Int, elementTo: ElementActionItem?, toPosition: Int, animate: Boolean, elementsHeld: List<EditorElement>, onAnimationFinished: () -> Unit): Boolean

    abstract fun showEmptyState()

    /**
     * Called by back handling when nothing else was closed.
     */
    abstract fun requestClose()

    /** The accept button of an action in progress, such as a print step. */
    abstract fun acceptAction()

    /** Ends the action in progress and its popups of sub-actions. */
    fun resetActiveAction() {
        lastActionItem = null
        pendingActionIndex = -1
        dismissBalloonPopups()
    }

    fun setElementActionsHidden(hidden: Boolean) {
        // The bar shows only when not hidden and the tool menu is visible.
        rlElementActionsBar.visibility = if (hidden || !toolMenuVisible) View.GONE else View.VISIBLE
    }

    /** Continues an order once the print pickers' layout fixes are accepted or skipped; null outside an order. */
    open val onPrintOrderLayoutFixesResult: (() -> Unit)? get() = null

    /** Whether an export is under way; the export showcase starts none meanwhile. */
    open fun isExporting() = false

    /** Starts an export, as the export button does. */
    fun startExport() = refreshElements()

    /** Binds the action at [position] again. */
    override fun refreshItem(position: Int) = notifyItemChanged(position)

    /** Binds again the actions that [predicate] accepts. */
    fun refreshItems(predicate: (ElementActionItem) -> Boolean) =
        items.forEachIndexed { index, item -> if (predicate(item)) notifyDataItemChanged(index) }

    /** The overlay over the canvas shows while a screen is in the main container. */
    fun updateEditorOverlay() {
        // Uses the same test as onBackStackChanged.
        llEditorOverlay.visibility = if (supportFragmentManager.backStackEntryCount == 0 || container.childCount == 0) View.GONE else View.VISIBLE
    }

    /** The base class's [showScreen], without the editor's wait for the running state. */
    fun superShow(screen: ScreenFragment, containerId: Int, transition: Transition?, animate: Boolean, allowStateLoss: Boolean, isRoot: Boolean) =
        super.showScreen(screen, containerId, transition, animate, allowStateLoss, isRoot)

    /** The panel beside the canvas, such as the layers. */
    fun setPanelOpen(open: Boolean) {
        (findCachedView(R.id.layersContainer) as FragmentContainerView).visibility = if (open) View.VISIBLE else View.GONE
    }

    /**
     * The JVM name keeps this setter from clashing with setPanelOpen.
     */
    var panelOpen: Boolean
        get() = findCachedView(R.id.layersContainer)?.visibility == View.VISIBLE
        @JvmName("applyPanelOpen") set(open) = setPanelOpen(open)

    /** The title of the animations picker: page animations with an accent-coloured beta tag. */
    val animationsTitle: CharSequence
        get() = "${resString(R.string.page_animations)} <small><font color='${hexColor(ResourceHelper.accentColor(this))}'>${resString(R.string.beta)}</font></small>".htmlSpanned()

    /** The close handle of the pull-out, for the pickers that are closed only through it. */
    fun setPanelHandleShown(shown: Boolean) {
        // Missing views are skipped.
        findCachedView(R.id.bClose)?.visibility = if (shown) View.VISIBLE else View.GONE
    }

    /** The tool menu runs along the bottom in portrait and down the side in landscape. */
    fun setOrientation(horizontal: Boolean) {
        (layoutManager as? LinearLayoutManager)?.orientation = if (horizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL
    }

    fun updateActionBars() {
        // Both the orientation's bar and the element actions are shown, subject to dragging and
        // menu visibility.
        hideActionsBar(false)
        setElementActionsHidden(false)
    }

    open fun onToolMenuHidden() = updatePullOutLayout()

    open fun onShowcaseDismissed() = applySystemUiVisibility()

    /** The export controls are disabled while the licence of the content is not confirmed. */
    fun disableLicensedControls(disable: Boolean) {
        // Covers the share, download and print buttons of both orientations; missing views are
        // skipped.
        listOf(R.id.bShareP, R.id.bShareL, R.id.bDownloadP, R.id.bDownloadL, R.id.bPrintP, R.id.bPrintL).forEach { findViewById<View>(it)?.isEnabled = !disable }
    }

    fun enableLicensedControls() = disableLicensedControls(false)

    /** The view whose first child holds the canvas of the editor and the layers panel. */
    val containerLayout: ViewGroup?
        get() = findViewById(R.id.coordinatorLayout)

    open val supportsStickers: Boolean
        get() = false

    /**
     * Focusing an element simply selects it.
     */
    open fun focusElement(element: EditorElement?, fromUser: Boolean) = element?.let { selectElement(it, fromUser) }

    /**
     * Posts cmdEditorElementUpdated for a non-null element and ignores saveState.
     */
    open fun updateElement(element: EditorElement?, saveState: Boolean) = element?.let { Event("cmdEditorElementUpdated", it).post() }

    open fun onEditorLoaded() {}

    open fun showError(t: Throwable) {
        // Without a message, the generic failure text is shown in the error colour.
        showSnackbar(t.message ?: getString(R.string.terrible_failure), color = ResourceHelper.getColorResource(this, R.color.error))
    }

    open fun onPageChanged() {}

    open fun showFeedback(title: String?, message: String?, data: JSONObject?) {}

    override fun getLayoutRes(position: Int) = R.layout.item_element_action

    override val emptyMessageRes: Int
        get() = 0

    /**
     * Binds one tool menu row.
     */
    inner class ElementActionViewHolder(v: View) : RecyclerActivityViewHolder(v, true) {
        val actionImage: ImageView = v.findViewById(R.id.ivActionImage)
        val actionText: TextView = v.findViewById(R.id.tvActionText)

        init {
            // Shrink the item by twice its margins on each axis
            (v.layoutParams as ViewGroup.MarginLayoutParams).apply {
                // Shrinks the row by twice its margins on each axis: 200 wide with 8px left and
                // right becomes 200 - 32 = 168.
                width -= 2 * leftMargin + 2 * rightMargin
                height -= 2 * topMargin + 2 * bottomMargin
            }
        }

        override fun bindItem(position: Int, item: ElementActionItem) {
            // Registers the row under editor.toolMenu by its type key.
            editor.toolMenu.set(itemView, item.type.name.toKey())
            bindActionIcon(item, actionImage, actionText)
        }
    }

    /**
     * Lists dash patterns in a spinner, drawing each as a line preview.
     */
    class DashArrayAdapter(context: Context, dashArrays: List<String>) : ArrayAdapter<String>(context, 0, dashArrays) {
        companion object {
            /**
             * Entry 0 is the prompt, and the empty entry draws a solid line. The others are dash
             * and gap lengths in dp, so "5, 10" is 5dp on, 10dp off.
             */
            fun getDashArrays() = listOf(ResourceHelper.getString(R.string.select_an_option), "", "5, 5", "5, 10", "10, 5", "5, 1", "1, 5", "0.9, 0.9", "15, 10, 5, 10", "5, 5, 1, 5")
        }

        // Type 0 is the plain text prompt row, any other type draws a preview of the dash pattern
        private fun getDropDownOrView(position: Int, convertView: View?, parent: ViewGroup, type: Int): View {
            val dashArray = getItem(position)
            // A view is reused only if its tag matches the requested type.
            val v = if (convertView == null || convertView.tag != type) {
                when (type) {
                    0 -> parent.inflate(R.layout.item_spinner_dropdown)
                    else -> parent.inflate(R.layout.item_stroke_type)
                }
            } else convertView
            v.tag = type

            when (type) {
                0 -> v.findViewById<TextView>(android.R.id.text1).text = dashArray
                else -> {
                    val ivImage = v.findViewById<ImageView>(R.id.ivImage)
                    val mPaint = Paint().apply {
                        setARGB(0xFF, 0x00, 0x00, 0x00)
                        style = Paint.Style.STROKE
                        // A blank pattern gets no path effect; others are split on commas and
                        // converted to pixels.
                        if (dashArray?.trim().isNullOrEmpty().not())
                            pathEffect = DashPathEffect(dashArray!!.split(",").map { ResourceHelper.dpToPx(it.toFloat()) }.toFloatArray(), 0F)
                        isAntiAlias = true
                        isDither = true
                        color = ResourceHelper.getColorResource(context, R.color.iconActive)
                        strokeWidth = ResourceHelper.dpToPx(5F)
                    }
                    // The preview is a 220dp by 2dp bitmap with a line along its top edge.
                    val image = Bitmap.createBitmap(ResourceHelper.dpToPxInt(220), ResourceHelper.dpToPxInt(2), Bitmap.Config.ARGB_8888)
                    val mCanvas = Canvas(image)
                    val mPath = Path()
                    mPath.moveTo(0F, 0F)
                    mPath.lineTo(ResourceHelper.dpToPx(220F), 0F)
                    mCanvas.drawBitmap(image, 0F, 0F, mPaint)
                    mCanvas.drawPath(mPath, mPaint)
                    ivImage.background = BitmapDrawable(context.resources, image)
                }
            }

            return v
        }

        /**
         * Position 0 is drawn as the prompt row and every other position as a preview.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) =
            getDropDownOrView(position, convertView, parent, if (position == 0) 0 else 1)

        /**
         * The closed spinner uses the same rows as the drop-down.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
            getDropDownView(position, convertView, parent)
    }

    /**
     * expanded is true when the app bar is collapsed and the pull-out is open to the top;
     * setAppBarExpanded and onOffsetChanged keep it in step.
     */
    class PullOutState(
            @JvmField var expanded: Boolean = false,
            @JvmField var locked: Boolean = false,
            var shown: Boolean = false,
            @JvmField var fullscreen: Boolean = false,
            var forceHeight: Boolean = false,
            var offsetFromKeyboard: Int? = null,
            var desiredHeight: Int? = null,
            var lockedHeight: Int? = null
    ) : NestedScrollViewBehavior.PullOutPickerListener {
        /**
         * True while a keyboard offset is set, which only the text editor does.
         */
        override val hasKeyboardOffset: Boolean
            get() = offsetFromKeyboard != null

        /** The element the open picker works on; cleared with the selection. */
        var target: EditorElement? = null

        /** Shown with the app bar expanded, so the picker is in full view. */
        fun isActive() = shown && expanded

        val isFullyVisible get() = isActive()

        /**
         * Compares the eight constructor fields; target is not part of equality.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PullOutState) return false

            if (expanded != other.expanded) return false
            if (locked != other.locked) return false
            if (shown != other.shown) return false
            if (fullscreen != other.fullscreen) return false
            if (forceHeight != other.forceHeight) return false
            if (offsetFromKeyboard != other.offsetFromKeyboard) return false
            if (desiredHeight != other.desiredHeight) return false
            if (lockedHeight != other.lockedHeight) return false

            return true
        }

        /**
         * Combines the same eight fields with factor 31, consistent with equals.
         */
        override fun hashCode(): Int {
            var result = if (expanded) 1 else 0
            result = 31 * result + (if (locked) 1 else 0)
            result = 31 * result + (if (shown) 1 else 0)
            result = 31 * result + (if (fullscreen) 1 else 0)
            result = 31 * result + (if (forceHeight) 1 else 0)
            result = 31 * result + (offsetFromKeyboard?.hashCode() ?: 0)
            result = 31 * result + (desiredHeight?.hashCode() ?: 0)
            result = 31 * result + (lockedHeight?.hashCode() ?: 0)
            return result
        }

        override fun toString() = "PullOutPickerState(expanded=$expanded, locked=$locked, shown=$shown, fullscreen=$fullscreen, forceHeight=$forceHeight, offsetFromKeyboard=$offsetFromKeyboard, desiredHeight=$desiredHeight, lockedHeight=$lockedHeight)"
    }

    /**
     * Locale events are received and ignored.
     */
    override fun onEventMainThread(locale: Locale) {
    }

    abstract fun trackEditorEvent(
        category: String?,
        action: String?,
        parameters: JSONObject?
    )

    /**
     * Does nothing here; the animation showcase calls it on a click.
     */
    override fun setupToolbar() {}

}

/** Closes the print flow's pull-out of an editor that has no next print step to go on to. */
fun Activity.hideCart() {
    (this as? EditorActivity)?.hidePullOutPicker()
}
