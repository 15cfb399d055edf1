/*
 * Runs an activity whose root screens are chosen from a navigation drawer, where each menu entry
 * is tied to a NavigationItem through the item's titleRes used as the menu item ID. Drawer taps,
 * selectItem, onEventMainThread and intent extras all end in selectMenuItem, which lets subclasses
 * intercept through handleNavigationItem, and otherwise creates the item's root screen, moves the
 * check mark, refreshes the toolbar and hands the screen to showFragment. currentItem,
 * currentFragment and checkedMenuItem are shared state that back handling, updateToolbar and
 * saved-state handling all read. onCreate binds the drawer views and builds the ID lookup before
 * it selects an item from the intent, selects the default item, or restores the saved one.
 */
package com.dorderio.core.activity

import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.util.SparseArray
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.library.DrawerInsetsAndMenuListener
import com.dorderio.invitations.R
import com.dorderio.core.base.Config
import com.dorderio.core.base.popScreen
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.getLastScreen
import com.google.android.material.navigation.NavigationView
import app.display.NavigationItem
import app.display.ResourceHelper
import app.display.getDefaultPreferences
import app.picker.NavClickListener
import app.core.logIfDebug
import app.core.logMessage
import app.core.logThrowable
import app.core.stackTraceOf

/**
 * Base activity whose root screens are picked from a navigation drawer.
 */
abstract class DrawerActivity : ToolbarActivity(), NavigationView.OnNavigationItemSelectedListener {

    companion object {
        val initialFlags: Int = 0
    }

    lateinit var navigationDrawer: NavigationView
        private set
    lateinit var drawerLayout: DrawerLayout
        private set
    protected lateinit var drawerToggle: ActionBarDrawerToggle
        private set

    /**
     * Holds a selection that arrived while isRunning was false; onStart replays it.
     */
    protected var pendingMenuItem: MenuItem? = null

    protected var checkedMenuItem: MenuItem? = null

    var currentItem: NavigationItem? = null
        private set

    protected open fun isUpNavigationEnabled() = false

    protected var currentFragment: ScreenFragment? = null

    /**
     * Read from default preferences in onCreate; while false, onCreate sets shouldOpenDrawer from
     * shouldOpenDrawerOnFirstRun.
     */
    private var learnedDrawer = false

    protected var shouldOpenDrawer = false

    private val itemListeners = SparseArray<DrawerItemListener>()

    /**
     * Keyed by titleRes, which doubles as the menu item ID, so a tapped MenuItem maps back to its
     * NavigationItem.
     */
    private val itemsById = SparseArray<NavigationItem>()

    override val currentScreen: ScreenFragment?
        get() = if (currentFragment != null && supportFragmentManager.backStackEntryCount == 0) currentFragment else shownScreen

    fun closeDrawer() {
        closeDrawerIfOpen()
    }

    /**
     * The returned flag lets back and menu-key handling treat closing the drawer as consuming the
     * event.
     */
    open protected fun closeDrawerIfOpen(): Boolean {
        val isOpen = drawerLayout.isDrawerOpen(Gravity.START)

        if (isOpen) drawerLayout.closeDrawer(Gravity.START)

        return isOpen
    }

    open protected fun onDrawerPaddingChanged(left: Int, top: Int, right: Int, bottom: Int) = Unit
    open protected fun onDrawerOpened(drawerView: View) = Unit
    open protected fun onDrawerClosed(drawerView: View) = Unit

    /**
     * These module-internal forwarders let other code in the module reach the protected drawer
     * hooks.
     */
    internal fun notifyDrawerOpened(drawerView: View) = onDrawerOpened(drawerView)
    internal fun notifyDrawerClosed(drawerView: View) = onDrawerClosed(drawerView)
    internal fun notifyDrawerPaddingChanged(left: Int, top: Int, right: Int, bottom: Int) = onDrawerPaddingChanged(left, top, right, bottom)

    /**
     * A resource ID describing the "close drawer" action for accessibility.
    */
    @StringRes
    open protected fun getDrawerCloseDescription() = android.R.string.no

    /**
     * A resource ID describing the "open drawer" action for accessibility.
     */
    @StringRes
    open protected fun getDrawerOpenDescription() = android.R.string.yes

    open protected fun shouldOpenDrawerOnFirstRun() = true

    /** Whether the toolbar still has to be refreshed once the options menu is first created. */
    var initialMenuPending = true

    /**
     * onCreate reads the top padding of the first child of this header's background view.
     */
    val headerView: View
        get() = navigationDrawer.getHeaderView(0)

    abstract fun handleNavigationItem(navigationItem: NavigationItem, center: Point?): Boolean

    abstract fun initDrawerContent()

    /** Applies the window insets that the drawer layout receives: the top one keeps the app bar below the status bar. */
    open fun applyInsets(left: Int, top: Int, right: Int, bottom: Int) = applyTopInset(top)

    open fun updateToolbar(animated: Boolean) {
        // The branding view takes the place of the title while the current screen has a toolbar
        var visibility = View.GONE

        // At the root the decision follows currentFragment and shows the checked menu item's title
        // when branding is hidden; above the root it follows the top screen and leaves the title
        // as it is.
        if (supportFragmentManager.backStackEntryCount == 0) {
            if (brandingView != null && currentFragment?.hasToolbar() == true) {
                if (shouldShowTitle())
                    visibility = View.VISIBLE
            } else {
                visibility = View.GONE

                checkedMenuItem?.let { item ->
                    item.title?.let { title ->
                        if (title.isNotEmpty())
                            setTitle(item.title)
                    }
                }
            }
        } else if (brandingView != null && currentScreen?.hasToolbar() == true && shouldShowTitle()) {
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }

        brandingView?.visibility = visibility
        // The title becomes INVISIBLE rather than GONE while branding shows, so it keeps its
        // layout space.
        titleView?.visibility = if (visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
        collapsingToolbar?.isTitleEnabled = visibility == View.VISIBLE

        refreshToolbarState()

        // Each registered listener is passed the current drawer item after every toolbar refresh.
        for (i in 0 until itemListeners.size())
            itemListeners.valueAt(i).update(currentItem!!)
    }

    open protected fun shouldShowTitle() = true

    fun menuItemFor(item: NavigationItem) = item.createMenuItem(navigationDrawer)

    /**
     * Returns true when the ID is a known item that handleNavigationItem did not consume, even if
     * nothing changed because it was already current; returns false for null, for a deferred
     * selection, for a consumed one, or for an unknown ID. An exception from handleNavigationItem
     * is logged and treated as not handled.
     */
    private fun selectMenuItem(menuItem: MenuItem?, center: Point?): Boolean {
        if (menuItem == null)
            return false

        if (!isRunning) {
            // The selection is kept rather than dropped, and onStart selects it again.
            pendingMenuItem = menuItem
            return false
        }

        pendingMenuItem = null

        itemsById[menuItem.itemId]?.let { navigationItem ->
            closeDrawerIfOpen()

            try {
                if (handleNavigationItem(navigationItem, center))
                    return false
            } catch (t: Throwable) {
                logThrowable(5, t)
            }

            val f = navigationItem.screenProvider.create()

            if (isRunning) {
                // Re-selecting the current item at the root does nothing; the switch happens when
                // nothing is selected yet, when screens are stacked above the root, or when the
                // item is a different one.
                if (currentItem == null || supportFragmentManager.backStackEntryCount > 0 || navigationItem != currentItem) {
                    // Collapse any expanded action view before switching screens
                    toolbar?.collapseActionView()

                    currentItem = navigationItem
                    currentFragment = f

                    if (menuItem != checkedMenuItem) {
                        checkedMenuItem?.isChecked = false

                        checkedMenuItem = menuItem
                        checkedMenuItem!!.isChecked = true
                    }

                    // currentFragment is already set here, so updateToolbar's root-level check
                    // sees the new screen.
                    updateToolbar(false)
                    showFragment(currentFragment!!, center)
                }
            }

            return true
        }

        return false
    }

    protected abstract fun showFragment(root: ScreenFragment, center: Point?)

    protected abstract val defaultItem: NavigationItem

    /**
     * Selects [item] in the drawer. If it is already the current item and not handled by [handleNavigationItem], goes back towards its root
     * screen instead.
     */
    fun selectItem(item: NavigationItem, center: Point? = null) =
            if (currentItem == item) {
                // For the already current item that handleNavigationItem declines, one level is
                // unwound: with exactly one back-stack entry the normal back handling runs, with
                // more the top screen is popped, and at the root nothing happens.
                if (!handleNavigationItem(item, center) && supportFragmentManager.backStackEntryCount > 0) {
                    closeDrawerIfOpen()

                    // The root screen of the current item must be known here
                    currentFragment!!

                    if (supportFragmentManager.backStackEntryCount == 1)
                        handleBackPress()
                    else
                        supportFragmentManager.popScreen()
                }

                false
            } else {
                // A titleRes with no matching menu entry gives null, and selectMenuItem then
                // returns false.
                selectMenuItem(navigationDrawer.menu.findItem(item.titleRes), center)
            }

    open fun updateMenuTitles() {
        // The full app name is the format argument for every drawer title.
        val app = ResourceHelper.getString(R.string.app_name_full)

        for (item in Config.sessionListeners) {
            try {
                menuItemFor(item)?.let { drawerItem ->
                        if (!item.isPro) {
                            drawerItem.isVisible = false
                        } else {
                            if (item.menuId != 0) {
                                drawerItem.title = ResourceHelper.getStringWithArgs(item.menuId, app)
                            } else if (drawerItem.title.toString().indexOf('%') > -1) {
                                drawerItem.title = String.format(drawerItem.title.toString(), app)
                            }
                        }
                }
            } catch (e: Exception) {
                // A failure for one item is only logged in debug builds, and the loop moves on to
                // the next item.
                Exception("Could not find drawer menu item ${item.titleRes}", e).logIfDebug()
            }
        }

        updateMenuTitlesExtra()
    }

    /** Called after the drawer titles are updated, for subclasses' own items. */
    open fun updateMenuTitlesExtra() {}

    override fun handleScreenBack(): Boolean {
        // An open drawer, then the base class's screen handling, gets the first chance to consume
        // Back.
        if (closeDrawerIfOpen() || super.handleScreenBack())
            return true

        // Back falls through when screens are stacked, when the default item is current, or when
        // the current item is null or enabled; only a disabled non-default item at the root
        // switches to the default.
        if (supportFragmentManager.backStackEntryCount > 0 || currentItem == defaultItem || currentItem?.isEnabled != false)
            return false

        selectItem(defaultItem, windowCenter) // Select the default instead
        return true
    }

    protected fun updateDrawerIndicator() {
        // When up navigation is off, the drawer indicator shows only at the root; when it is on,
        // the indicator stays off and the up arrow shows everywhere except at the root.
        val onSubScreen = isUpNavigationEnabled()

        val onRootScreen = supportFragmentManager.backStackEntryCount == 0

        drawerToggle.isDrawerIndicatorEnabled = !onSubScreen && onRootScreen

        if (onSubScreen)
            supportActionBar?.setDisplayHomeAsUpEnabled(!onRootScreen)
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()

        // MainActivity is left out of re-expanding the app bar on each stack change.
        if (this !is MainActivity)
            setAppBarExpanded(true)

        updateDrawerIndicator()
        updateToolbar(animated = false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        learnedDrawer = getDefaultPreferences().getBoolean(ResourceHelper.getString(R.string.key_learned_drawer), false)

        // This map must be filled before any selection, since selectMenuItem resolves menu IDs
        // through it.
        for (item in Config.sessionListeners)
            itemsById.put(item.titleRes, item)

        // Initialise the nav bar and set the click listener
        navigationDrawer = findViewById(R.id.navigationView)
        drawerLayout = findViewById(R.id.drawerLayout)
        navigationDrawer.setNavigationItemSelectedListener(this)

        updateMenuTitles()

        drawerToggle = ViewDrawerToggle(this, drawerLayout, toolbar, getDrawerOpenDescription(), getDrawerCloseDescription()).apply {
            toolbarNavigationClickListener = NavClickListener(this@DrawerActivity, 2)
            drawerLayout.addDrawerListener(this)
        }

        // Hides the padding item if the menu has one
        try {
            navigationDrawer.menu.findItem(R.id.padding)?.isVisible = false
        } catch (t: Throwable) {
            // Only NoSuchFieldError, raised when the padding ID field is not present, is swallowed
            // and logged; every other error is rethrown.
            if (t !is NoSuchFieldError)
                throw t

            logMessage(3, stackTraceOf(t))
        }

        // Keep the original top padding of the header content for when window insets are applied
        val topPadding = headerView.findViewById<View>(R.id.vgDrawerHeaderBackground).let { (it as? ViewGroup)?.getChildAt(0)?.paddingTop }

        // topPadding is null when the background view is not a ViewGroup or has no children, and 0
        // is used in that case.
        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout, DrawerInsetsAndMenuListener(topPadding ?: 0, this))

        initDrawerContent()

        if (savedInstanceState == null) {
            val intent = intent

            // A missing extra gives -1, and -1 or any out-of-range index gives null, so the
            // default item is used.
            val item = intent.getIntExtra("extra_drawer_item", -1).takeIf { i -> i in Config.sessionListeners.indices }?.let { i -> Config.sessionListeners[i] }

            // The extra is removed from the activity's intent, so later reads of that intent no
            // longer see it.
            intent.removeExtra("extra_drawer_item")

            selectItem(item ?: defaultItem)
        } else {
            // Retrieve and lock down the view last used
            savedInstanceState.run {
                // The value saved is item.order but it is read as a list index, so order has to
                // match the item's position in sessionListeners; a missing key reads as 0, the
                // first item.
                val item = Config.sessionListeners[getInt("drawer_item")]
                val screen = item.screenProvider

                // The root screen is recovered by matching its screenProvider among the fragments
                // already held; if none matches, the item is selected again from scratch.
                currentFragment = supportFragmentManager.getLastScreen { it.screenProvider == screen }

                if (currentFragment != null) {
                    currentItem = item
                    val mi: MenuItem = navigationDrawer.menu.findItem(item.titleRes)

                    // Same check-mark swap as in selectMenuItem: the previous entry is unchecked
                    // and the restored one is checked.
                    if (mi != checkedMenuItem) {
                        checkedMenuItem?.isChecked = false

                        checkedMenuItem = mi
                        checkedMenuItem!!.isChecked = true
                    }

                    updateToolbar(animated = true)
                } else {
                    selectItem(item)
                }
            }
        }

        updateDrawerIndicator()

        // Setup the nav bar colours to match the theme
        ResourceHelper.getCustomOnPrimaryColor(this)?.let { themeColor -> drawerToggle.drawerArrowDrawable.color = themeColor.toInt() }

        // Drawer auto open below
        if (!learnedDrawer)
            shouldOpenDrawer = shouldOpenDrawerOnFirstRun()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val result = super.onCreateOptionsMenu(menu)

        // This refresh runs once, the first time the options menu is created after an item has
        // been selected.
        if (currentItem != null && initialMenuPending) {
            initialMenuPending = false
            updateToolbar(animated = true)
        }

        return result
    }

    fun onEventMainThread(item: NavigationItem) {
        // The selection uses windowCenter as the center point, as drawer taps do.
        selectItem(item, windowCenter)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key toggles the drawer
            if (!closeDrawerIfOpen())
                drawerLayout.openDrawer(Gravity.START)

            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onNavigationItemSelected(menuItem: MenuItem) =
            selectMenuItem(menuItem, windowCenter)

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        intent?.let {
            // Missing or out-of-range indices are ignored; a valid item is selected through
            // runAfterDelay rather than immediately.
            intent.getIntExtra("extra_drawer_item", -1)
                    .takeIf { i -> i in Config.sessionListeners.indices }
                    ?.let { i -> Config.sessionListeners[i] }
                    ?.let { item -> runAfterDelay { selectItem(item) } }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle gets the first chance, so taps on the home button open or close the drawer.
        if (drawerToggle.onOptionsItemSelected(item))
            return true

        return super.onOptionsItemSelected(item)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Nothing is saved without a current item, and restoring then reads index 0.
        currentItem?.let { outState.putInt("drawer_item", it.order) }
    }

    override fun onStart() {
        super.onStart()

        // Replays a selection that selectMenuItem deferred because the activity was not running.
        pendingMenuItem?.let { selectMenuItem(it, windowCenter) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // The drawer opens on every focus gain while shouldOpenDrawer stays true; onCreate
            // sets it only when the drawer has not yet been learned.
            if (shouldOpenDrawer)
                drawerLayout.openDrawer(Gravity.START)
        }
    }
}
