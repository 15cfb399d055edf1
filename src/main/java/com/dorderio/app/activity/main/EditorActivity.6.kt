package com.dorderio.app.activity.main

import app.model.ElementActionItem
import app.callbacks2.Analytics
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.isVisible
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.applySystemUiVisibility
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.util.TapTargetAction
import com.dorderio.core.util.onGlobalLayout
import com.dorderio.invitations.R
import display.dpToPx
import display.getPrimaryIconColor
import display.getSecondaryIconColor
import display.hideKeyboardForContext
import display.pxToDp
import helpers.createTapTarget
import helpers.logVerbose
import helpers.setImageTint
import helpers.shouldShowShowcase
import helpers.showShowcase
import kotlinx.android.synthetic.main.activity_editor.*
import kotlin.math.min

abstract class EditorActivity : RecyclerActivity<ElementActionItem>() {
    val pullOutState = PullOutState()

    var elements: List<EditorElement> = ArrayList()

    fun setPullOutLocked(value: Boolean) {
        // A repeated value is ignored, so the app bar and coordinator behavior are not reapplied.
        if (pullOutState.locked == value) return

        logVerbose("Locking pullout picker: $value")

        if (!value) {
            setAppBarExpanded(true)

            restoreCoordinatorBehavior()
        } else {
            setAppBarExpanded(false)

            logVerbose("clearCoordinatorBehavior")

            // While locked, the coordinator has no behavior, so scrolling cannot move the picker.
            setCoordinatorBehavior(null)
        }

        pullOutState.locked = value

        // This is true only when locking and the capped height is below the desired one, meaning
        // the content is cut off, so the divider is shown.
        val requiredExpandToLockHeight = (value
                && pullOutState.lockedHeight != null
                && pullOutState.desiredHeight != null
                && pullOutState.lockedHeight!! < pullOutState.desiredHeight!!)

        vDividerLimitedHeight?.visibility = if (requiredExpandToLockHeight) View.VISIBLE else View.GONE

        (rlPullOutContainer?.layoutParams)?.run {
            // Unlocking always returns the container to WRAP_CONTENT.
            val lockedHeight = if (value) pullOutState.lockedHeight else null

            height = if (lockedHeight != null) {
                // The container gets the locked height minus the fake scroll view and minus a
                // 0.5dp divider when one is shown. Example: 600 - 48 - 1 (at density 2) gives 551.
                lockedHeight - nsvExpandFakeScrollView.measuredHeight - if (requiredExpandToLockHeight)
                    dpToPx(0.5f).toInt() else 0
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }

        rlPullOutContainer?.requestLayout()

        animateExpandChevron()
    }

    open fun showcaseOrderPrint(): Boolean {
        val bPrint = if (isLandscape) bPrintL else bPrintP

        // This returns true only if the print button is visible and the showcase was shown.
        // Callers end the showcase chain on false.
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

    fun trackEditorActionClicked(action: String) {
        Analytics.logEvent(
            "Editor action clicked",
            mapOf("action" to action)
        )
    }

    open fun showcasePagesAndExport() {
        showShowcase(
            createTapTarget(
                if (isLandscape) bPagesL else bPagesP,
                R.string.pages,
                R.string.view_edit_add_and_remove_pages
            ),
            pagesShowcasePrefId,
            0,
            false,
            false,
            true
        ) { pagesShowcaseAction ->
            when (pagesShowcaseAction) {
                // Both click kinds advance the chain: pages, then export (unless already seen),
                // then print.
                TapTargetAction.CLICK,
                TapTargetAction.OUTER_CIRCLE_CLICK -> {
                    if (shouldShowShowcase(R.string.prefsShowcaseEditorMore)) {
                        val exportTarget = createTapTarget(
                            if (isLandscape) llExportL else llExportP,
                            R.string.export,
                            R.string.editor_customize_button_hint
                        )
                        // The radius is half the button's size in dp, using height in landscape
                        // and width in portrait.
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

        // Only request 9103 with RESULT_OK is handled here. Missing data or extra yields 0 for the
        // callback, and every other result is posted as an event.
        if (requestCode == 9103 && resultCode == Activity.RESULT_OK) {
            if (currentScreen?.screen == Screen.PULL_OUT_COLOR_PICKER) {
                setAppBarExpanded(true)
            }

            colorCallback?.invoke(data?.getIntExtra("item", 0) ?: 0)
        } else {
            Event("cmdPickerOnActivityResult", number = requestCode, number2 = resultCode, data = data).post2(0L)
        }
    }

    var pendingAction2: (() -> Unit)? = null
    var colorCallback: ((Int) -> Unit)? = null

    fun trackEditorAction(button: String) {
        Analytics.logEvent(
            "Editor button clicked",
            mapOf("button" to button)
        )
    }

    open fun togglePullOutPicker(
        on: Boolean,
        desiredHeight: Int?,
        forceUpdate: Boolean = false,
        fullscreen: Boolean = false,
        forceHeight: Boolean = false
    ) {
        // A zero max height means the layout is not measured yet, which leads to the deferred
        // retry at the bottom.
        val maxHeight = pullOutMaxHeight
        val screen = currentScreen

        // Closing resets every tab icon and label, in both orientations, to the default colors.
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

            hideKeyboardForContext()

            doWhenRunning { supportFragmentManager.executePendingTransactions() }

            setAppBarExpanded(true)

            // This restores pan mode and clears the keyboard offset recorded while the picker was
            // open.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            applySystemUiVisibility()

            pullOutState.offsetFromKeyboard = null
        }

        // Pages, and video parts that can't take another part, close the tool menu
        if (!on && items.any { it.editorElement.type == ElementType.page || it.editorElement.type == ElementType.videoPart && it.editorElement.applicableActions.none { it.type == ElementActionType.PartAdd } }) {
            toggleToolMenu(false, false)
        } else {
            // Here the tool menu is hidden while the picker is open and shown when it closes, but
            // only if elements are selected.
            when (screen?.screen) {
                Screen.PULL_OUT_TEXT_EDITOR, Screen.PULL_OUT_ANIMATIONS -> {
                    if (elements.isNotEmpty())
                        toggleToolMenu(!on, false)
                }
                else -> {
                    // Leave as is
                }
            }
        }

        if (maxHeight > 0) {
            // The picker height is capped at the full max height when forced and at half of it
            // otherwise. When forcing while collapsed, the visible fake scroll view's height is
            // added. Example: with maxHeight 1600, desired 900 and no force, min(900, 800) gives
            // 800. With force and a 48px scroll view, min(948, 1600) gives 948.
            val newHeight = if (on && desiredHeight != null)
                min(
                    desiredHeight + (if (forceHeight && !pullOutState.isExpanded()) nsvExpandFakeScrollView.let { if (it.isVisible) it.height else 0 } else 0),
                    maxHeight / if (forceHeight) 1 else 2
                )
            else
                null

            // A forced height sizes the wrapper to the picker itself, minus the app bar offset
            // unless locked. Any other case fills the parent.
            val newAppBarHeight = if (newHeight != null && forceHeight)
                newHeight - (if (pullOutState.locked) 0 else appBarOffset)
            else
                ViewGroup.LayoutParams.MATCH_PARENT

            // This resizes only while locked and after the container was given a fixed height,
            // which is the same formula as in setPullOutLocked. WRAP_CONTENT means it is unlocked
            // and sized by content.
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

            if (flPullOutWrapper.layoutParams.height != newAppBarHeight) {
                flPullOutWrapper.layoutParams.height = newAppBarHeight
                flPullOutWrapper.requestLayout()
            }

            if (!fullscreen) {
                if (pullOutState.isExpanded() || forceHeight) {
                    setElementActionsHidden(true)

                    rlElementActionsBar.visibility = View.GONE
                }

                // When already in the requested state and not forced, this only re-expands the app
                // bar. It returns early if the desired height is unchanged, so the state fields
                // below keep their old values.
                if (pullOutState.shown == on && !forceUpdate) {
                    setAppBarExpanded(true)

                    if (desiredHeight == pullOutState.desiredHeight) return
                }

                // A closed picker gives the app bar the full height. An open one leaves it the
                // space above the picker, e.g. 1600 - 800 = 800, or half of maxHeight when no
                // desired height was given.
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

                if (on && newHeight != null)
                    // Nested scrolling is locked 200ms later, only when opening with a computed
                    // height.
                    Event("cmdToggleNestedScrollingLock", flag = true).post2(200L)
            } else if (on) {
                setAppBarExpanded(false)
                Event("cmdToggleNestedScrollingLock", flag = true).post2(200L)
            }

            // The state is recorded only after the layout has been applied. The locked height is
            // null when closed or without a desired height.
            pullOutState.shown = on
            pullOutState.fullscreen = fullscreen
            pullOutState.forHeight = forceHeight
            pullOutState.desiredHeight = desiredHeight
            pullOutState.lockedHeight = newHeight
        } else {
            // Not measured yet, so try again once the layout is done
            coordinatorLayout!!.onGlobalLayout({ height != maxHeight }) {
                // The same arguments are replayed once the coordinator's height has changed from
                // the captured value.
                togglePullOutPicker(on, desiredHeight, forceUpdate, fullscreen, forceHeight)
            }
        }
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()

        // The overlay is hidden once nothing is on the back stack or in the container. Element
        // actions are unhidden on every change.
        if (supportFragmentManager.backStackEntryCount == 0 || container.childCount == 0)
            llEditorOverlay.visibility = View.GONE

        setElementActionsHidden(false)
    }

}
