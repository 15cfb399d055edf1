package com.dorderio.app.activity.main

import android.graphics.Rect
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import collections.containsMatch
import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.RestrictedContentType
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.applySystemUiVisibility
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.widget.NestedScrollViewBehavior
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.hideView
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.base.showView
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.TapTargetAction
import com.dorderio.core.util.addLayoutListener
import com.dorderio.invitations.R
import app.core.LayoutListenerCleaner
import common.args
import common.getStackTraceString
import common.logException
import common.logVerbose
import common.putFamily
import common.putInt
import common.putText
import common.showShowcase
import common.showcaseTarget
import extensions.setArgs
import helpers.getResString
import helpers.hideKeyboardForContext
import helpers.isArcDevice
import helpers.isInMultiWindow
import kotlinx.android.synthetic.main.activity_editor.*
import app.model.ElementActionItem
import org.json.JSONObject
import utils.setScrollOffset
import utils.toRoundedInt
import java.util.ArrayDeque
import java.util.Queue

abstract class EditorActivity : RecyclerActivity<ElementActionItem>() {
    var lastActionItem: ElementActionItem? = null

    fun showErrorDialog(t: Throwable, reason: String = "", joData: JSONObject? = null) {
        // With extra data, the suggest-contact dialog tracks an editor event. Without it, the
        // contact dialog reports the error.
        if (joData != null)
            showSuggestContactDialog(reason) {
                trackEditorEvent(reason, getStackTraceString(t), joData)
            }
        else
            showContactErrorDialog(reason, t) {
                reportErrorMessage(reason, t)
            }
    }

    var selectedElement: EditorElement? = null
    var pendingPickerQuery: String? = null
    var isYouTube = false

    open fun showTextEditor(element: EditorElement?, animate: Boolean) = element?.let {
        if (lastActionItem?.type != ElementActionType.EditText)
            // An EditText action that is already current is kept. Otherwise it is looked up on the
            // element and may end up null.
            lastActionItem = it.applicableActions.find { it.type == ElementActionType.EditText }

        selectedElement = it
        pendingText = it.text ?: ""

        val options = it.textOptions()

        // Elements with fixed text options get a restricted picker. Free text editing needs the
        // text_change_content permission and no open panel.
        if (!options.isNullOrEmpty()) {
            val restrictedPicker = Screen.RESTRICTED_PICKER.create()
            setArgs(
                restrictedPicker,
                "argOptions" to options.toTypedArray()
            )
            putInt(restrictedPicker, RestrictedContentType.text.ordinal)
            showOverlayFragment(R.string.select_an_option, restrictedPicker)
        } else if (it.permitted("text_change_content") && getPanelFragment() == null) {
            // Waits 500 ms when animating and posts with no delay otherwise. The action runs only
            // once the activity is running.
            runAfterDelay(if (animate) 500L else 0L) {
                elementDict.put(it.type.key(), it.permissions)
                doWhenRunning {
                    // indexOf gives -1 when the action is not among the listed items.
                    lastActionItem?.let { action -> performAction(action, items.indexOf(action)) }
                }
            }
        }
        // Returns Unit for a given element, and null when element is null.
        Unit
    }

    fun showOverlayFragment(stringRes: Int, f: ScreenFragment) {
        tvEditorOverlayTitle.setText(stringRes)
        show(f, R.id.container, Transition.OPEN, true)
    }

    lateinit var pendingText: String

    open fun showFontPicker(element: EditorElement?, animate: Boolean) = element?.let {
        if (lastActionItem?.type != ElementActionType.TextFont)
            lastActionItem = it.applicableActions.find { it.type == ElementActionType.TextFont }

        selectedElement = it
        pendingText = it.text ?: ""

        elementDict.put(it.type.key(), it.permissions)

        val restrictedPicker = Screen.PULL_OUT_FONT_PICKER.create()

        setArgs(
            restrictedPicker,
            "argElementType" to it.type.ordinal,
            "argStyle" to (it.textSettings?.font?.style ?: ""),
            "argFamilyIsUploaded" to (it.textSettings?.font?.fontFamily?.hasContext() == true)
        )
        putText(restrictedPicker, it.text)
        putFamily(restrictedPicker, it.textSettings?.font?.fontFamily?.family)
        // Falls back to 0 when the element has no text settings.
        putInt(restrictedPicker, it.textSettings?.let { settings -> toRoundedInt(settings.fontSize) } ?: 0)

        // When animating, the restrictions are added to the arguments and sent as a silent update
        // instead of showing a new fragment.
        if (animate) {
            args(restrictedPicker).putString("argRestrictions", elementDict.toString())
            Event("cmdSilentUpdate", restrictedPicker.arguments).post(0L)
        } else {
            doWhenRunning {
                show(restrictedPicker, R.id.container, Transition.OPEN, true)
            }
        }
        Unit
    }

    fun showLayers(animate: Boolean): Boolean {
        if (getPanelFragment() == null) {
            getPullOutFragment(animate)?.let { fragment ->
                if (elements.containsMatch { it.showLayers() }) {
                    selectedElements = elements
                    setCachedItems(currentElements())
                }

                doWhenRunning {
                    show(fragment, R.id.container, Transition.OPEN, true)
                }
                // Returns true as soon as a fragment exists, even though showing it may still be
                // deferred.
                return true
            }
        }
        return false
    }

    override fun setupLayoutManager() {
        super.setupLayoutManager()

        // In portrait the action list scrolls horizontally.
        if (!isLandscape)
            (layoutManager as LinearLayoutManager).orientation = RecyclerView.HORIZONTAL
    }

    open fun selectElementSet(elements: Set<EditorElement>) {
        selectElements(elements.toList(), false)
    }

    override fun setAppBarExpanded(expanded: Boolean) {
        val wasExpanded = pullOutState.expanded
        // The pull-out state stores the inverse of the app bar's expansion.
        pullOutState.expanded = !expanded
        appBarLayout?.setExpanded(expanded)
        if (expanded != wasExpanded) animateExpandChevron()
    }

    /**
     * @return `true` if the pull out picker was visible and was able to be hidden
     */
    fun hidePullOutPicker(): Boolean {
        // The value returned is whether the picker was shown before hiding, not its state
        // afterwards.
        return pullOutState.shown.also { wasOpen ->
            if (wasOpen) {
                if (canDragElements()) {
                    rlEditorAction.alpha = 1f
                    rlEditorAction.visibility = View.VISIBLE
                }

                applyPullOutLayout(false)
            }
        }
    }

    /**
     * @return `true` if there was a tray of secondary tools to dismiss
     */
    fun hideSecondaryToolsIfOpen(): Boolean {
        return (anchorView != null).also {
            if (it) {
                hideKeyboardForContext()
                anchorView?.let { view ->
                    anchorView = null
                    // The view becomes GONE only if no other tray set anchorView while the hide
                    // animation ran.
                    view.hideView(onComplete = {
                        if (anchorView == null) view.visibility = View.GONE
                    })
                    appBarLayout?.let { setScrollOffset(it, 0) }
                }
            }
        }
    }

    fun resetEditor() {
        hideKeyboardForContext()
        hideSecondaryToolsIfOpen()
        applyPullOutLayout(false)
    }

    fun initializeKeyboardHeightObserver() {
        val isArcEditor = isArcDevice()
        // Starts at the current height, so the immediate first run changes nothing unless the
        // height has already moved.
        var lastHeight = getPullOutMaxHeight()

        // Lays the pull out picker out again whenever the coordinator's height changes
        pullOutPickerOutSubtitle = coordinatorLayout?.addLayoutListener(runImmediately = true) {
            val h = getPullOutMaxHeight()

            // On a height change, an open pull-out is laid out again with its stored settings.
            // Otherwise the app bar is expanded.
            if (h != lastHeight) {
                lastHeight = h

                if (pullOutState.shown)
                    applyPullOutLayout(
                        true,
                        pullOutState.forceHeight,
                        true,
                        pullOutState.fullscreen,
                        pullOutState.scrollable
                    )
                else
                    setAppBarExpanded(true)
            }
        }

        // The keyboard height is the part of the decor view that is not visible
        pullOutPickerInSubtitle = rlEditorView.addLayoutListener(runImmediately = true) {
            val r = Rect()
            window.decorView.getWindowVisibleDisplayFrame(r)
            val visibleHeight = r.height()

            // Layout passes that leave the visible height unchanged are ignored. Both stored
            // values are updated together at the end so the next pass compares against this one.
            if (visibleHeight != lastVisibleHeight) {
                // The keyboard height is the part of the decor view outside the visible frame. For
                // example, a 2000 px decor with a 1200 px visible frame gives an offset of 800.
                val newKeyboardOffset = window.decorView.height - visibleHeight

                if (isArcEditor && pullOutState.isOpen()) {
                    if (newKeyboardOffset > 0) {
                        toolMenuVisible = false
                        appBarLayout?.let {
                            setScrollOffset(it, 0)
                        }

                        if (pullOutState.isOpen())
                            // If offsetFromKeyboard is null, the sum is null too, so no forced
                            // height is passed.
                            applyPullOutLayout(true, pullOutState.offsetFromKeyboard?.plus(newKeyboardOffset), true)
                    } else if (keyboardOffset > 0) {
                        window?.currentFocus?.clearFocus()
                        applyPullOutLayout(false)
                    }
                } else if (pullOutState.isOpen()) {
                    applyPullOutLayout(
                        true,
                        pullOutState.forceHeight,
                        true,
                        pullOutState.fullscreen,
                        pullOutState.scrollable
                    )
                }

                keyboardOffset = newKeyboardOffset
                lastVisibleHeight = visibleHeight
            }
        }
    }

    /**
     * 0 when there is no coordinator layout.
     */
    fun getPullOutMaxHeight() = coordinatorLayout?.measuredHeight ?: 0

    fun applyCoordinatorBehavior(behavior: NestedScrollViewBehavior?) {
        (appBarLayout?.layoutParams as? CoordinatorLayout.LayoutParams)
            ?.behavior = behavior
    }

    var selectedElements: List<EditorElement> = ArrayList()
    var pendingAction2: (() -> Unit)? = null

    override fun finish() {
        // The pending action is not cleared, so it runs on every finish call.
        pendingAction2?.invoke()

        super.finish()
    }

    override fun handleScreenBack(): Boolean {
        hideKeyboardForContext()
        applySystemUiVisibility()

        return super.handleScreenBack()
    }

    var pullOutPickerInSubtitle: LayoutListenerCleaner? = null
    var pullOutPickerOutSubtitle: LayoutListenerCleaner? = null

    fun clearLayoutListeners() {
        // Each cleaner is cleared against the same view its listener was added to.
        pullOutPickerOutSubtitle?.clearListeners(coordinatorLayout)
        pullOutPickerInSubtitle?.clearListeners(rlEditorView)
    }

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

    fun setupCoordinatorBehavior() {
        logVerbose("setupCoordinatorBehavior")
        // The behavior is created once and reused on later calls.
        if (scrollBehavior == null) {
            scrollBehavior = NestedScrollViewBehavior(pullOutState).apply {
                setDragCallback(NonDraggableAppBarCallback())
            }
        }

        applyCoordinatorBehavior(scrollBehavior)
    }

    var isDirty = false

    open fun showAnimationShowcase(): Boolean =
        (if (isLandscape) bAnimationL else bAnimationP).run {
            // Runs only for a visible animation button. True means a showcase was created.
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

    fun showProgress(lockUi: Boolean) {
        // The overlay is always reset when locking the UI. Otherwise it is touched only if it is
        // not already visible.
        if (lockUi || flProgress.visibility != View.VISIBLE) {
            flProgress.showView()
            progressBar.isIndeterminate = true
        }
    }

    fun hideActionsBar(hide: Boolean) {
        // The actions bar is shown only when it is not being hidden and elements cannot be
        // dragged.
        val visibility = if (!hide && !canDragElements()) View.VISIBLE else View.GONE
        if (isLandscape)
            llEditorRightBar.visibility = visibility
        else
            llEditorBottomBar.visibility = visibility
    }

    fun hideToolbars(hide: Boolean) {
        // While elements can be dragged, toolbars may be hidden but never shown.
        if (canDragElements() && !hide) return
        val visibility = if (hide) View.GONE else View.VISIBLE
        toolbar?.visibility = visibility
        if (isLandscape)
            rlEditorLeftBar.visibility = visibility
        else
            rlEditorTopBar.visibility = visibility
    }

    override fun applyWindowFlags() {
        // Translucent system bars are dropped for opaque bars, for portrait multi-window, and on
        // ARC devices.
        if (opaqueSystemBars || !isLandscape && isInMultiWindow() || isArcDevice())
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
    }

    override fun onItemClick(v: View, position: Int) {
        val item = items[position]
        try {
            setLastActionName(item.type.name)
            // Any throwable from the action is logged with the element and action types and shown
            // as a contact dialog.
            performAction(item, position, view = v)
        } catch (e: Throwable) {
            logException(Exception("Error processing element ${item.element.type}, action ${item.type}", e))
            showErrorDialog(e)
        }
    }

    override fun show(
        screen: ScreenFragment,
        containerId: Int,
        transition: Transition?,
        animate: Boolean,
        allowStateLoss: Boolean,
        isRoot: Boolean
    ) {
        // Every show request is deferred until the activity is running.
        doWhenRunning {
            super.show(screen, containerId, transition, animate, allowStateLoss, isRoot)
        }
    }

    val pullOutState = PullOutState()

    var scrollBehavior: NestedScrollViewBehavior? = null

    open val titleRes: Int = 0

    var keyboardOffset = 0

    var lastVisibleHeight = 0

    var toolMenuVisible = false

    var anchorView: View? = null

    var elements: List<EditorElement> = ArrayList()

    lateinit var elementDict: JSONObject

    val textWatchers = mutableListOf<TextWatcher>()

    val pendingActions: Queue<String> = ArrayDeque()
}
