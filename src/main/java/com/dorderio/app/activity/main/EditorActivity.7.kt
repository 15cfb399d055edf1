package com.dorderio.app.activity.main

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.EditorElement
import com.dorderio.app.utilities.applySystemUiVisibility
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.showCompanyLogo
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setToastOnLongClick
import com.dorderio.invitations.R
import display.dpToPx
import display.hideKeyboard
import display.isArcDevice
import display.isLongAspectScreen
import app.listeners.ActivityTouchListener
import logging.log
import app.ui.BottomInsetsListener
import app.ui.EditorBottomClickListener
import app.ui.EditorMenuClickListener
import app.ui.EditorToolbarClickListener
import app.ui.EditorTouchListener
import app.ui.FullscreenVisibilityListener

abstract class EditorActivity : RecyclerActivity() {
    var lastTranslation = 0

    var selectedElement: EditorElement? = null

    val pullOutState = PullOutState()

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Popups are closed before the superclass handles the new configuration, and nothing here
        // reopens them.
        dismissPopups()
        super.onConfigurationChanged(newConfig)

        // Only long-aspect screens that are neither large tablets nor Arc devices toggle the
        // translucent status bar. Landscape adds the flag and portrait clears it.
        if (!isLargeTablet && isLongAspectScreen(this) && !isArcDevice(this)) {
            if (isLandscape)
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            else
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            applySystemUiVisibility(true)
        }

        updateEditorLayout()

        // Restore the pull-out once the app bar has been laid out for the new configuration
        appBarLayout?.onLaidOut {
            // The saved height, expanded and fullscreen state are reapplied without the caller
            // resupplying them.
            if (pullOutState.showing)
                showPullOut(true, pullOutState.height, true, pullOutState.expanded, pullOutState.fullscreen)
            else
                hidePullOut(true)
        }

        // The keyboard is kept open while an element is selected.
        if (selectedElement == null)
            hideKeyboard()

        updateActionBars()

        val params = coordinatorLayout?.layoutParams as? ViewGroup.MarginLayoutParams
        // Layout is only requested when a nonzero margin actually had to be reset.
        if (params != null && params.bottomMargin != 0) {
            params.bottomMargin = 0
            coordinatorLayout?.requestLayout()
        }
        // This makes the insets listener set in onCreate recompute the bottom spacing for the new
        // configuration.
        coordinatorLayout?.requestApplyInsets()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The translation starts at the action bar height.
        lastTranslation = ToolbarActivity.actionBarHeight

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // This flag lives in the listener and carries over between scroll callbacks.
            private var wasDragging = false

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Idle and settling both reapply the system UI. Dragging only marks the gesture so
                // onScrolled can react to it.
                if (newState != RecyclerView.SCROLL_STATE_DRAGGING)
                    applySystemUiVisibility()
                else
                    wasDragging = true
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                refreshActions()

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
                // This equals remaining distance / threshold. With a 40px threshold and 10px left
                // to the end it gives 0.25, and it exceeds 1 when far from the end because nothing
                // clamps it.
                val alphaRight = 1f - (scrollRange - size - scrollOffset - thresholdPx) / -thresholdPx
                findViewById<View>(R.id.vActionsFadeRight).alpha = alphaRight
                findViewById<View>(R.id.ivScrollHintRight).alpha = alphaRight
                // A hint only accepts taps once it is more than half faded in.
                findViewById<View>(R.id.ivScrollHintLeft).isClickable = alphaLeft > 0.5f
                findViewById<View>(R.id.ivScrollHintRight).isClickable = alphaRight > 0.5f

                // This runs once after a drag begins, on the first horizontal movement.
                // Vertical-only movement leaves the flag set.
                if (dx != 0 && wasDragging) {
                    wasDragging = false
                    applySystemUiVisibility(withSystemBarScrim = false)
                }
            }
        })

        window.decorView.setOnSystemUiVisibilityChangeListener(FullscreenVisibilityListener(this))

        findViewById<View>(R.id.ivScrollHintLeft).setOnClickListener(EditorToolbarClickListener(this, 0))
        findViewById<View>(R.id.ivScrollHintRight).setOnClickListener(EditorMenuClickListener(this, 0))

        if (landscapeSize.x <= 320) {
            // Narrow screens: place undo/redo between the multimedia and export groups instead of centering it
            (findViewById<LinearLayout>(R.id.llUndoRedoP).layoutParams as RelativeLayout.LayoutParams).apply {
                removeRule(RelativeLayout.CENTER_IN_PARENT)
                addRule(RelativeLayout.CENTER_VERTICAL)
                addRule(RelativeLayout.END_OF, R.id.llMultimediaP)
                addRule(RelativeLayout.START_OF, R.id.llExportP)
            }
            (findViewById<LinearLayout>(R.id.llUndoRedoL).layoutParams as RelativeLayout.LayoutParams).apply {
                // The L group is laid out vertically, so undo/redo sits below multimedia and above
                // export instead.
                removeRule(RelativeLayout.CENTER_IN_PARENT)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                addRule(RelativeLayout.BELOW, R.id.llMultimediaL)
                addRule(RelativeLayout.ABOVE, R.id.llExportL)
            }
        }

        val ivAppLogoSmall = findViewById<ImageView>(R.id.ivAppLogoSmall)
        // The small logo is sized to its layout height.
        ivAppLogoSmall.showCompanyLogo(false, ivAppLogoSmall.layoutParams.height, R.drawable.app_logomark)

        findViewById<ImageView>(R.id.ivAppLogo).showCompanyLogo(size = null, fallbackDrawable = R.drawable.app_logo_full)

        // These flavors replace the full logo with the app name text.
        if (isPdfFlavor || isVideoFlavor) {
            findViewById<View>(R.id.ivAppLogo)?.visibility = View.GONE
            findViewById<View>(R.id.tvAppName)?.visibility = View.VISIBLE
        }

        // This runs after the narrow-screen layout rules and logos have been set.
        updateEditorLayout()

        // Initialize bottom buttons
        findViewById<View>(R.id.bAdd).setOnClickListener(EditorMenuClickListener(this, 1))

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
        // The pull-out touch handlers are attached before setUpPullOutBehavior runs.
        findViewById<View>(R.id.llPullOutWrapper).setOnTouchListener(EditorTouchListener(this, 1))
        findViewById<View>(R.id.nsvExpandFakeScrollView).setOnTouchListener(ActivityTouchListener(this, 2))
        setUpPullOutBehavior()

        // The coordinator's bottom insets are handled by BottomInsetsListener.
        // onConfigurationChanged re-requests insets so it runs again.
        coordinatorLayout?.let { ViewCompat.setOnApplyWindowInsetsListener(it, BottomInsetsListener(this)) }

        updateActionBars()

        findViewById<View>(R.id.ivExpandChevron).setOnClickListener(EditorBottomClickListener(this, 0))
        findViewById<View>(R.id.bClose).setOnClickListener(EditorToolbarClickListener(this, 1))
    }

    override fun onDestroy() {
        // Popups are dismissed before the superclass tears down the activity.
        dismissPopups()
        super.onDestroy()
    }
}
