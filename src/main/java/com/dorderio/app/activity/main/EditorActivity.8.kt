package com.dorderio.app.activity.main

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.applySystemUiVisibility
import com.dorderio.app.utilities.handleGlobalEvent
import com.dorderio.app.utilities.showLicenseError
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.fadeOut
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.base.runAfterLayout
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.union
import com.dorderio.invitations.R
import com.google.android.material.appbar.AppBarLayout
import helpers.logVerbose
import helpers.report
import helpers.showcase
import helpers.showcaseTarget
import kotlinx.android.synthetic.main.activity_editor.*
import model.ElementAction
import model.FontSettings
import org.json.JSONException
import units.dpToPxInt
import views.setOverlayHeight

abstract class EditorActivity : RecyclerActivity<ElementAction>() {
    var selectedElement: EditorElement? = null

    var isDirty = false

    var anchor: View? = null

    var blockAutoHide = false

    var toolMenuVisible = false

    var colorCallback: ((Int) -> Unit)? = null

    var currentAnimator: Animator? = null

    var elements = mutableListOf<EditorElement>()

    var selectedElements = mutableListOf<EditorElement>()

    val pullOutState = PullOutState()

    @Throws(JSONException::class)
    open fun onEventMainThread(event: Event) {
        when (event.name) {
            "cmdColorSelected" -> {
                // The color picker expands the app bar again before the callback gets the color.
                if (pullOutScreen?.screen == Screen.PULL_OUT_COLOR_PICKER)
                    setAppBarExpanded(true)

                colorCallback?.invoke(event.number)
            }
            "cmdExpandPullOutPicker" -> if (!pullOutState.locked && !pullOutState.expanded) {
                setAppBarExpanded(!pullOutState.fullscreen && pullOutState.expanded)
            }
            "cmdOnLicensedFail" -> {
                // License events carry the hashCode of the target activity, so other editor
                // instances ignore them.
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
                // The event data must be a List<ElementAction>. An empty list hides the tool menu.
                val newItems = event.data as List<ElementAction>

                if (newItems.isNotEmpty()) {
                    // The menu animates when it was hidden or when the event flag is true.
                    val animate =
                        if (!toolMenuVisible || event.flag == true)
                            true
                        else {
                            val newTypes = newItems.map { it.element.type }.toSet()
                            val oldTypes = items.map { it.element.type }.toSet()
                            newTypes.union(oldTypes).isNotEmpty()
                        }

                    setCachedItems(newItems)

                    if (animate)
                        toggleToolMenu(true)
                } else {
                    toggleToolMenu(false)
                }
            }
            "cmdRequestColors" -> Event("cmdShowColors", arrayListOf<String?>()).post2(0)
            "cmdHideLayers" -> {
                // When everything is selected, the selection list becomes the element list, which
                // is the same instance. Actions are refreshed before the layers close and the
                // split items are cached.
                val allSelected = selectedElements.size == elements.size

                if (allSelected) {
                    elements = selectedElements

                    for (element in elements) {
                        element.updateApplicableActions(this)
                    }
                } else {
                    clearSelection()
                }

                closeLayers(allSelected)

                if (allSelected)
                    setCachedItems(splitActionItems())
            }
            "cmdBlockPullOutPicker" -> {
                if (pullOutState.run { shown && !locked }) {
                    // This event must carry a flag. True collapses the app bar at once, and false
                    // does so after 500 ms.
                    if (event.flag!!) {
                        setAppBarExpanded(false)
                        logVerbose("clearCoordinatorBehavior")
                        setCoordinatorBehavior(null)
                    } else {
                        runAfterDelay(500) {
                            setAppBarExpanded(false)
                            setCoordinatorBehavior(null)
                        }
                    }
                }
            }
            "cmdFontSelected" -> {
                (event.data as? FontSettings)?.let {
                    if ((event.extra as? BrandKitContext)?.isEditor() == true) {
                        setAppBarExpanded(true)
                        resetActiveAction()
                        applyActionToElements(ElementActionType.TextStyleAll) { element -> element.font = it }
                        applyActionToElements(ElementActionType.Bold) { element -> element.bold = it.bold }
                        applyActionToElements(ElementActionType.Italic) { element -> element.italic = it.italic }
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
                if (pullOutState.shown)
                    showPullOutPicker(true, event.number, true, forceHeight = true)
            }
            "cmdExecuteElementAction" -> {
                val type = event.data as ElementActionType
                // A match is either a top-level action of this type or one with a child of this
                // type. In the second case the child is run, with the parent's index.
                val action =
                    items.firstOrNull { e ->
                        e.type == type || e.children.any { it.type == type }
                    }
                val subAction =
                    if (action?.type != type) action?.children?.firstOrNull { it.type == type }
                    else null

                trackElementAction(type.name)

                if (subAction != null) {
                    try {
                        processElement(subAction, items.indexOf(action), action, value = event.number)
                    } catch (t: Throwable) {
                        report(Exception("Error processing element ${subAction.element.type}, sub action ${subAction.type}", t))
                        toast(t)
                    }
                } else if (action != null) {
                    try {
                        processElement(action, items.indexOf(action), value = event.number)
                    } catch (t: Throwable) {
                        report(Exception("Error processing element ${action.element.type}, action $type", t))
                        toast(t)
                    }
                }
            }
            "cmdShowFontPicker" -> showFontPicker(selectedElement, false)
            "cmdSelectElements" -> {
                val elements = event.data as List<EditorElement>

                if (elements.isEmpty()) {
                    hideElementPanels()
                    clearSelection()
                } else {
                    // The extra must map ids to elements. Each element is replaced by its root,
                    // with nulls dropped, and the set merges elements sharing a root.
                    val elementsById = event.extra as Map<String, EditorElement>
                    val toSelect =
                        elements
                            .mapNotNull { it.findRoot(elementsById) }
                            .toSet()
                    val previouslySelectedIds = selectedElements.map { it.id }
                    val ids = toSelect.map { it.id }

                    // The stored list holds the elements as sent, not their roots.
                    this@EditorActivity.elements = elements.toMutableList()

                    if (previouslySelectedIds.union(ids).isNotEmpty()) {
                        selectedElements = toSelect.toMutableList()
                        isDirty = true
                        onSelectionChanged(toSelect)

                        // Going from one selected element to several scrolls the action list to
                        // the top.
                        if (previouslySelectedIds.size == 1 && toSelect.size > 1)
                            scrollToPosition(0)
                    } else {
                        deselect()
                    }

                    // Actions are computed only for elements that have none yet.
                    for (element in elements.filter { it.applicableActions.isEmpty() }) {
                        element.updateApplicableActions(this@EditorActivity)
                    }

                    setCachedItems(splitActionItems(true))
                    toggleToolMenu(true)
                }
            }
            "cmdEditElement" -> {
                val element = event.data as? EditorElement

                // Editing starts only for a non-null, editable element that isn't already
                // selected.
                if (element != selectedElement && element != null && element.type?.isEditable == true)
                    editElement(element)
            }
            else -> handleGlobalEvent(event)
        }
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val previousOffset = appBarOffset
        appBarOffset = verticalOffset

        currentScreen?.onOffsetChanged(appBarLayout, verticalOffset)

        // The scroll range is the pull-out's maximum height when that is positive, and the screen
        // height otherwise, so the threshold below never works from zero.
        val totalScrollRange = getPullOutMaxHeight().takeIf { it > 0 } ?: resources.displayMetrics.heightPixels

        // The picker counts as expanded once it is pulled past 30% of the range. With a range of
        // 1000 px the threshold is -300, so an offset of -301 expands it and -300 collapses it.
        // The chevron turns only when the state flips.
        if (verticalOffset > -totalScrollRange * 3 / 10 && pullOutState.expanded) {
            pullOutState.expanded = false
            animateExpandChevron()
        }
        else if (verticalOffset <= -totalScrollRange * 3 / 10 && !pullOutState.expanded) {
            pullOutState.expanded = true
            animateExpandChevron()
        }

        // Auto-hide happens only in fullscreen, only while the offset is growing (a drag
        // downwards), and only once the offset reaches 0.
        if (!blockAutoHide && pullOutState.fullscreen &&
            previousOffset < verticalOffset && // only when pulling down
            verticalOffset >= 0
        ) {
            hidePullOutPicker()
        }
        else if (pullOutState.run { shown && isActive && forceHeight && !locked }) {
            val desiredHeight = pullOutState.desiredHeight

            if (desiredHeight != null && totalScrollRange > 0) {
                // The offset is zero or negative, so subtracting it adds back the collapsed part.
                // With desired 800, range 1000 and offset -200, the height is 800 + 200 = 1000.
                val height = minOf(desiredHeight, totalScrollRange) - verticalOffset

                // Height is written only when it changes, because this callback fires on every
                // scroll step. A second layout request is queued to run after the first layout
                // pass.
                if (flPullOutWrapper.layoutParams.height != height) {
                    flPullOutWrapper.layoutParams.height = height
                    flPullOutWrapper.requestLayout()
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
        super.onSaveInstanceState(outState)
        // Discard the saved state, keeping only a placeholder entry
        outState.clear()
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            applySystemUiVisibility()

            // Regaining focus re-shows the picker immediately if it is not shown.
            if (!pullOutState.shown)
                showPullOutPicker(false, immediately = true)
        }
    }

    fun toggleToolMenuOn(show: Boolean, animate: Boolean): Boolean {
        // While elements can be dragged, a request to show is refused and returns false, with no
        // state changed.
        val isHidden = canDragElements() && show

        if (isHidden)
            return false

        val wasVisible = toolMenuVisible

        toolMenuVisible = show

        resetActiveAction()

        logVerbose("toggling tool menu " + (if (show) "on" else "off"))
        // Cancelling any running pulse and resetting the scale keeps the list from being left
        // mid-animation.
        currentAnimator?.cancel()
        recyclerView.scaleX = 1f
        recyclerView.scaleY = 1f

        if (!show) {
            // If the menu was shown again during the fade-out, the bar is made visible again.
            rlElementActionsBar.fadeOut(gone = true) {
                if (toolMenuVisible)
                    rlElementActionsBar.visibility = View.VISIBLE
            }
        } else if (!animate) {
            rlElementActionsBar.run {
                alpha = 1f
                visibility = View.VISIBLE
            }
        } else if (!wasVisible) {
            rlElementActionsBar.fadeIn(300, {
                val showPropertyHolder = PropertyValuesHolder.ofFloat("scaleX", 1.2f)
                val hidePropertyHolder = PropertyValuesHolder.ofFloat("scaleY", 1.2f)

                // This pulses the list to 1.2x and back, taking 200 ms each way: one repeat in
                // REVERSE mode gives 400 ms in total.
                currentAnimator = ObjectAnimator.ofPropertyValuesHolder(recyclerView, showPropertyHolder, hidePropertyHolder).apply {
                    duration = 200L
                    repeatCount = 1
                    repeatMode = ObjectAnimator.REVERSE
                    start()
                }
            }) {
                // The showcase runs only if the menu is still visible and bAdd is visible. The
                // hidden callback runs if the menu closed meanwhile.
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

        // This returns true only when visibility actually changed.
        return wasVisible != show
    }

    fun animateExpandChevron() {
        // The chevron sits at 0° when expanded or locked and at 180° otherwise, after a 300 ms
        // delay.
        ivExpandChevron.animate().rotation(if (pullOutState.expanded || pullOutState.locked) 0f else 180f).setStartDelay(300).setInterpolator(OvershootInterpolator())
    }

    open fun showElementsPanel() {
        // Toggle this panel if it was already open
        if (pullOutScreen?.screen != Screen.PULL_OUT_ELEMENT_PICKER || !hidePullOutPicker())
            showElementEditor(null, false)
    }

    open fun showPhotosPanel() {
        // Toggle this panel if it was already open
        if (pullOutScreen?.screen != Screen.PULL_OUT_PHOTO_PICKER || !hidePullOutPicker())
            showImagePicker()
    }

    open fun handleBackPress2() {
        if (!pullOutState.fullscreen) {
            // Outside fullscreen, the picker hides only when the visible app bar height (height
            // plus a negative offset) is under 16dp.
            if ((appBarLayout?.height ?: 0) + appBarOffset < 16.dpToPxInt)
                hidePullOutPicker()
        } else
            hidePullOutPicker()

        // If no layers were open to close, the editor asks to close.
        if (!closeLayers())
            requestClose()
    }

    abstract fun redo()

    override fun isLoading() = false

    abstract fun refreshElements()

    abstract fun undo()

    override fun isLiftOnScroll() = true

    override fun getFallbackLayoutId() = R.layout.activity_editor_fallback

    open fun getPullOutFragment(expand: Boolean): ScreenFragment? = null

    override fun getLayoutId() = R.layout.activity_editor
}
