/*
 * Hosts one stack of screens in a single container view, choosing its layout from the toolbar mode
 * and tracking which screen is currently shown. Every screen change passes through showScreen,
 * which records the screen before the base class displays it, and onBackStackChanged re-reads the
 * topmost active screen after pops. On first creation it may open a screen chosen by an integer
 * index into Config.listeners from the intent, with an optional arguments bundle; on recreation it
 * only recovers the last screen. startScreen supplies a fallback screen when neither path set one.
 */
package com.dorderio.core.activity

import android.annotation.SuppressLint
import android.os.Bundle
import com.dorderio.invitations.R
import com.dorderio.core.base.Config
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.getLastScreen
import app.display.ScreenProvider
import app.core.isActive

@SuppressLint("Registered")
open class ContainerActivity : ToolbarActivity() {

    open val toolbarMode: ToolbarMode
        get() = ToolbarMode.TOOLBAR

    /**
     * The when covers every ToolbarMode, so overriding toolbarMode is enough to switch layouts,
     * and a new enum value needs a layout added here.
     */
    override val layoutId get() = when (toolbarMode) {
        ToolbarMode.NO_TOOLBAR -> R.layout.activity_container_no_toolbar
        ToolbarMode.TOOLBAR -> R.layout.activity_container_toolbar
        ToolbarMode.TRANSPARENT_TOOLBAR -> R.layout.activity_container_transparent_toolbar
        ToolbarMode.SCROLLING_TOOLBAR -> R.layout.activity_container_scrolling_toolbar
    }

    override val currentScreen: ScreenFragment? get() = currentScreen2

    /**
     * Null means no screen has been shown yet; the replaceScreen defaults and startScreen depend
     * on that.
     */
    protected var currentScreen2: ScreenFragment? = null

    override fun showScreen(screen: ScreenFragment, container: Int, transition: Transition?, addToBackStack: Boolean, approveCancellation: Boolean,
                            clearIfRequested: Boolean) {
        currentScreen2 = screen
        super.showScreen(screen, container, transition, addToBackStack, approveCancellation, clearIfRequested)
    }

    /**
     * Defaults are evaluated on each call: the first screen goes in with no transition and no
     * back-stack entry, so Back cannot return to an empty container, while later screens use
     * Transition.OPEN and are stacked.
     */
    fun replaceScreen(screen: ScreenFragment, transition: Transition? = if (currentScreen2 == null) null else Transition.OPEN,
                      addToBackStack: Boolean = currentScreen2 != null) {
        showScreen(screen, R.id.container, transition, addToBackStack)
    }

    fun replaceScreen(screen: ScreenProvider, transition: Transition? = if (currentScreen2 == null) null else Transition.OPEN,
                      addToBackStack: Boolean = currentScreen2 != null) {
        replaceScreen(screen.create(), transition, addToBackStack)
    }

    /** Shows [screen] first, unless the intent named the screen to start with. */
    fun startScreen(screen: ScreenProvider) {
        // Call after onCreate, since onCreate is where the intent's screen or a restored one sets
        // currentScreen2.
        if (currentScreen2 == null) replaceScreen(screen)
    }

    override fun onBackStackChanged() {
        // After a pop the stored reference would still name the removed screen, so it is re-read
        // as the last active one before the base class reacts.
        currentScreen2 = supportFragmentManager.getLastScreen { it.isActive }
        super.onBackStackChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        titleText?.takeIf { it.isNotEmpty() }?.let { setTitle(it) }

        if (savedInstanceState != null) {
            // The fragment manager already holds the screens after recreation, so only the
            // reference is recovered, without the isActive filter used for back stack changes.
            currentScreen2 = supportFragmentManager.getLastScreen(null)
        } else {
            val intent = intent
            // A missing extra gives -1 and any index outside Config.listeners gives null, so no
            // screen is opened here; with four listeners, index 3 picks the last and 4 picks none.
            val screen = intent.getIntExtra("extra_screen", -1).let { i -> if (i in Config.listeners.indices) Config.listeners[i] else null }

            if (screen != null) {
                val f = screen.create()

                if (intent.hasExtra("item"))
                    // The "item" bundle replaces the new screen's arguments outright.
                    f.arguments = intent.getBundleExtra("item")

                replaceScreen(f)
            }
        }
    }

    enum class ToolbarMode {
        NO_TOOLBAR,
        TOOLBAR,
        TRANSPARENT_TOOLBAR,
        SCROLLING_TOOLBAR
    }
}
