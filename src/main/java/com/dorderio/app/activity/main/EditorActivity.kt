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
import debug.DebugLog
import app.core.LayoutListenerCleaner
import helpers.htmlSpanned
import helpers.logThrowable
import helpers.openInBrowser
import helpers.stackTraceString
import it.beppi.balloonpopuplibrary.BalloonPopup
import org.json.JSONObject
import ui.accentColor
import ui.hexColor
import ui.hideKeyboard
import ui.resString
import java.util.Queue
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue

abstract class EditorActivity : RecyclerActivity<ElementActionItem>() {
    companion object {
        const val DEFAULT_ACTION_INDEX = 0
    }

    var pendingLoadMyFile: (() -> Unit)? = null
    var pendingText = ""
    /**
     * A concurrent queue, so actions can be queued from any thread.
     */
    val pendingActions: Queue<String> = ConcurrentLinkedQueue()
    var pendingPictureId = 0
    var pendingSvgId = 0
    var pendingPickerQuery: String? = null
    var pendingPickerTitle: String? = null
    var lastActionItem: ElementActionItem? = null
    val actionPopups: MutableMap<ElementActionItem, BalloonPopup> = WeakHashMap()
    var secondaryToolsId: Int = 0
    var colorCallback: ((Int) -> Unit)? = null
    var pulloutPickerInSubtitle: LayoutListenerCleaner? = null
    var pulloutPickerOutSubtitle: LayoutListenerCleaner? = null
    var anchorView: View? = null
    var currentAnimator: Animator? = null
    var isHidden = false
    var isClosingPanel = false
    var elements: List<EditorElement> = mutableListOf()
    var selectedElement: EditorElement? = null
    var selectedElements: List<EditorElement> = mutableListOf()
    var toolMenuVisible = false
    var elementDict = JSONObject()
    val textWatchers = mutableListOf<TextWatcher>()
    var isDirty = false // Skips the next selection once
    var blockAutoHide = false
    var isYouTube = false

    lateinit var scrollBehavior: NestedScrollViewBehavior

    val pullOutState = PullOutState()

    val showcasePrefsKey = R.string.prefsShowcaseEditorPages

    fun selectElement(element: EditorElement?, fromUser: Boolean = false) {
        // A null element becomes an empty list, which takes the deselect path. fromUser is passed
        // on as scrollToTools.
        selectElements(listOfNotNull(element), fromUser)
    }

    fun processElementAction(
        actionItem: ElementActionItem,
        toolMenuActionIndex: Int,
        parentActionItem: ElementActionItem? = null,
        view: View? = null,
        index: Int = DEFAULT_ACTION_INDEX,
        fromUser: Boolean = false
    ) {
        // Page and video-part actions edit only their own element. Other actions edit every
        // current element that lists the action type, directly or as a sub-action. Delete keeps
        // only elements permitted "element_deletion".
        val elementsToEdit =
            if (actionItem.element.type == ElementType.page || actionItem.element.type == ElementType.videoPart)
                listOf(actionItem.element)
            else when (actionItem.type) {
                ElementActionType.Delete -> elements.filter { it.permitted("element_deletion") }
                ElementActionType.Layers, ElementActionType.ManageLayers -> elements
                else -> elements.filter { element ->
                    element.applicableActions
                        .any { it.type == actionItem.type || it.subActions.any { sub -> sub.type == actionItem.type } }
                }
            }

        // With nothing to edit, there is no log line, lastActionItem is unchanged and no event is
        // posted.
        if (elementsToEdit.isEmpty()) return

        // Each part of the log line gets its own colour
        val texts = arrayOf(actionItem.element.type.name, actionItem.element.id, actionItem.value)
        val colors = arrayOf(
            "#90CAF9", "salmon", "#FFC300", "#DAF7A6", "#FF5733", "#C6FF00", "#F9A825", "#546E7A", "#0288D1"
        )
        DebugLog.log(texts.mapIndexed { i, text -> "<font color='${colors[i]}'>$text</font>" }.joinToString(" "), null)

        lastActionItem = actionItem

        var consumed: Boolean

        when (actionItem.type) {
            ElementActionType.Layers, ElementActionType.ManageLayers -> {
                consumed = showLayers(false)
            }

            ElementActionType.TextStyleAll,
            ElementActionType.TextAlignmentAll,
            ElementActionType.LetterCaseAll,
            ElementActionType.FlipAll,
            ElementActionType.RotateAll,
            ElementActionType.LayerOrderAll -> {
                dismissBalloonPopups(actionItem)

                // actionPopups is a WeakHashMap, so an entry can vanish once its action item is
                // unreferenced. The popup is then built again.
                val popup: BalloonPopup? = actionPopups[actionItem]

                if (popup != null) {
                    // Shows the existing popup again, or restarts its timer while it is showing
                    val popupWindow = popup.p
                    if (popupWindow == null || !popupWindow.isShowing) {
                        if (popup.p.isShowing) {
                            if (popup.p.isShowing) {
                                val timer = popup.s
                                if (timer != null) {
                                    val delay = popup.r
                                    if (delay == 0) timer.a() else timer.b(delay)
                                } else {
                                    popup.s = q2.b_2(popup.r, q2.f(popup))
                                }
                            }
                        } else {
                            popup.b(true)
                        }
                    }
                } else {
                    val contentView = layoutInflater.inflate(R.layout.popup_sub_actions, rootView, false) as ViewGroup

                    // A rotation that is a whole multiple of 360 (720 % 360 = 0, also -360) leaves
                    // nothing to clear, so RotateClear is hidden. ManageLayers is hidden while a
                    // panel fragment is present.
                    val items = if (actionItem.type == ElementActionType.RotateAll && actionItem.element.rotation % 360f == 0f)
                        actionItem.subActions.filter { it.type != ElementActionType.RotateClear }
                    else if (actionItem.type == ElementActionType.LayerOrderAll && getPanelFragment() != null)
                        actionItem.subActions.filter { it.type != ElementActionType.ManageLayers }
                    else
                        actionItem.subActions

                    for (subAction in items) {
                        val ll = layoutInflater.inflate(R.layout.item_element_action, contentView, false)

                        editor.toolMenu.set(ll, actionItem.type.name.toTestId())

                        val image = ll.findViewById<ImageView>(R.id.ivActionImage)
                        val title = ll.findViewById<TextView>(R.id.tvActionText)

                        bindActionIcon(subAction, image, title)

                        // Sub-actions reuse the parent's tool menu index and pass this action as
                        // parent, so a nested popup anchors to the same tool.
                        ll.setOnClickListener { processElementAction(subAction, toolMenuActionIndex, actionItem) }

                        contentView.addView(ll)
                    }

                    // Positions in the list are shifted by one when it has a header
                    val anchor = view ?: layoutManager!!.findViewByPosition((if (hasHeader) 1 else 0) + toolMenuActionIndex)

                    BalloonPopup.f(this, anchor)
                        .apply {
                            when (BalloonPopup.BalloonShape.square) {
                                BalloonPopup.BalloonShape.oval -> k = a.resources.getDrawable(q2.g_2.bg_circle)
                                BalloonPopup.BalloonShape.rounded_square -> k = a.resources.getDrawable(q2.g_2.bg_rounded_square)
                                BalloonPopup.BalloonShape.little_rounded_square -> k = a.resources.getDrawable(q2.g_2.bg_little_rounded_square)
                                BalloonPopup.BalloonShape.square -> k = a.resources.getDrawable(q2.g_2.bg_square)
                                else -> {}
                            }
                            i = contentView
                            c = BalloonPopup.BalloonGravity.alltop_center
                            l = BalloonPopup.BalloonAnimation.instantin_fade75_and_popout

                            m = 0
                            d = false

                            // If building the popup throws, no map entry is stored and the next
                            // tap tries again. The action still counts as consumed.
                            runCatching { actionPopups[actionItem] = a() }
                                .onFailure {
                                    logThrowable(6, it)
                                    trackError(it)
                                }
                        }
                }

                consumed = true
            }

            else -> {
                // The lambda lets moveElementTo run this same action again, with the default index
                // and fromUser false.
                consumed = moveElementTo(
                    actionItem, toolMenuActionIndex, parentActionItem, index, fromUser, elementsToEdit
                ) { processElementAction(actionItem, toolMenuActionIndex, parentActionItem) }
            }
        }

        if (consumed) {
            // itemId carries the sub-action index, not the tool menu position.
            Event("cmdElementActionSelected", itemId = index, type = actionItem.type)
                .post2(0L)
        }
    }

    fun trackEditorEvent(name: String? = null, error: Throwable?, json: JSONObject? = null) {
        // A null error is passed on as a null stack trace.
        trackEditorEvent(name, error?.let { stackTraceString(it) }, json)
    }

    /**
     * resumeRecording is read from pullOutState before anything is closed. Returns false and
     * changes nothing when no panel fragment exists.
     */
    fun closeLayers(toolMenu: Boolean = false, resumeRecording: Boolean = pullOutState.shown && pullOutState.expanded): Boolean {
        return getPanelFragment()?.let { fragment ->
            isClosingPanel = true

            removeFragment(fragment)

            hideKeyboard()

            (findCachedView(R.id.layersContainer) as FragmentContainerView).visibility = View.GONE

            // The picker is restored with its saved title and sizes. It is then hidden unless the
            // close came from the tool menu.
            pullOutState.let { state ->
                if (state.shown)
                    showPullOutPicker(true, state.restoreTitleId, true, state.expanded, state.fullScreen)
            }

            if (!toolMenu)
                hidePullOutPicker()

            dismissBalloonPopups(null)

            // The element list is reset to the selection and its actions are recomputed. This is
            // skipped when both are empty.
            if (elements.isNotEmpty() || selectedElements.isNotEmpty()) {
                elements = selectedElements
                elements.forEach { it.updateApplicableActions(this) }
                setCachedItems(getApplicableActionsForElements())
            }

            onPanelClosed(resumeRecording)

            a3.b_2.M0(EditorElement.summary())

            isClosingPanel = false

            if (!toolMenuVisible)
                updatePullOutLayout()

            true
        } ?: false
    }

    /**
     * If the same id is already shown, forceRestore returns that view and otherwise null. If a
     * different view is shown, forceRestore only hides the pull-out picker and returns null.
     * Without forceRestore, the current view is replaced.
     */
    fun showSecondaryTools(layoutId: Int, forceRestore: Boolean = false, id: Any = layoutId): View? {
        dismissBalloonPopups(null)

        val current = anchorView
        if (current != null) {
            if (forceRestore && current.tag == id) return current
            if (current.tag == id) return null
            if (forceRestore) {
                hidePullOutPicker()
                return null
            }
            anchorView = null
            (current.parent as ViewGroup).removeView(current)
        }

        anchorView = layoutInflater.inflate(layoutId, findCachedView(R.id.rlEditorView) as RelativeLayout, false)
        anchorView!!.tag = id
        prepareSecondaryTools()
        hideSecondaryPanels()
        // Alpha starts at 0 so fadeIn begins from invisible. The pull-out layout update waits
        // until the view has been laid out.
        anchorView!!.alpha = 0f
        (findCachedView(R.id.rlEditorView) as RelativeLayout).addView(anchorView)
        anchorView!!.fadeIn()
        anchorView!!.onLaidOut { updatePullOutLayout() }
        return anchorView!!
    }

    fun loadAndShowInPulloutPicker(screen: ScreenFragment, fromUser: Boolean = false, titleId: Int? = null) {
        doWhenReady(this) {
            // Allowing state loss keeps the commit from throwing if it runs after the state was
            // saved.
            supportFragmentManager.beginTransaction().replace(R.id.layersContainer, screen).commitAllowingStateLoss()
            showPullOutPicker(true, titleId, fromUser, false, false)
        }
    }

    @SuppressLint("SetTextI18n")
    fun selectElements(elements: List<EditorElement>, scrollToTools: Boolean) {
        // isDirty swallows exactly one call: that call changes no selection and posts no event.
        if (isDirty) {
            isDirty = false
        } else {
            if (elements.isNotEmpty()) {
                val firstElement = elements.firstOrNull()
                val isCustomSticker = firstElement?.type == ElementType.sticker && !firstElement?.stickerTexts.isNullOrEmpty()
                        && firstElement?.innerElementDict?.optString("type") == "text"

                val allElementsInvolved = if (isCustomSticker) {
                    // The selection becomes the inner text at the sticker's "index", then the
                    // sticker itself. While a panel fragment is present, the text is dropped and
                    // only the sticker stays. getInt throws if "index" is missing.
                    val stickerText = firstElement!!.stickerTexts!![firstElement.innerElementDict!!.getInt("index")]

                    listOf(stickerText, firstElement)
                        .drop(if (getPanelFragment() != null) 1 else 0)
                        .toMutableList()
                } else {
                    elements
                }

                selectedElements = allElementsInvolved
                this.elements = selectedElements

                val eligibleElement = allElementsInvolved.first()

                // Without dragging and when not scrolling to tools, the action list is refreshed
                // at once.
                if (!canDragElements() && !scrollToTools)
                    setCachedItems(getApplicableActionsForElements(true))

                // Tools open directly only for a single element, or for the text-plus-sticker pair
                // of a custom sticker.
                if (scrollToTools && this.elements.size <= (if (isCustomSticker) 2 else 1)) {
                    if (eligibleElement.type.isEditable()) {
                        hidePullOutPicker()

                        openElementEditor(eligibleElement, true)
                    } else {
                        when (eligibleElement.type) {
                            ElementType.group -> {
                                showLayers()
                            }
                            ElementType.video -> {
                                if (eligibleElement.isYouTubeVideo) {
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
                    if (currentScreen?.screen == Screen.PULL_OUT_ANIMATIONS) {
                        (findCachedView(R.id.tvPickerTitle) as com.dorderio.core.view.TextView).text = getAnimationsTitle()
                    } else {
                        toggleToolMenu(true)
                    }
                }
            } else {
                // With an empty selection on the animations screen, the title resets to page
                // animations with an accent-coloured beta tag.
                if (currentScreen?.screen == Screen.PULL_OUT_ANIMATIONS) {
                    this.elements = mutableListOf()
                    (findCachedView(R.id.tvPickerTitle) as com.dorderio.core.view.TextView).text =
                        "${resString(R.string.page_animations)} <small><font color='${hexColor(accentColor(this))}'>${resString(R.string.beta)}</font></small>".htmlSpanned()
                } else if (!canDragElements()) {
                    clearSelection()
                }
            }

            // Posted on every call not swallowed by isDirty, including an empty selection.
            Event("cmdEditorElementsSelected", this.elements).post2(0L)
        }
    }
}
