package com.dorderio.core.activity

import android.app.Dialog
import android.app.ProgressDialog
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.util.TypedValue
import android.graphics.Rect
import android.view.InflateException
import android.view.Menu
import android.view.MotionEvent
import android.widget.EditText
import app.display.hideKeyboard
import java.util.Locale
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.core.logThrowable
import app.display.DialogProvider
import app.display.ResourceHelper
import app.display.ScreenProvider
import com.dorderio.core.base.Config
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.getLastScreen
import com.dorderio.core.util.lockOrientationToCurrent
import com.dorderio.core.util.resetOrientation
import com.dorderio.invitations.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import de.greenrobot.event.EventBus

/**
 * Base of every activity: sets the layout a subclass names as content view and its toolbar as the
 * support action bar, shows screens (fragments) and dialogs, progress, snackbars, and reads the
 * "item" and "index" extras the activities are started with.
 */
abstract class ToolbarActivity : AppCompatActivity(), FragmentManager.OnBackStackChangedListener,
    AppBarLayout.OnOffsetChangedListener {

    companion object {
        /** Height of the action bar in px, read from the theme when an activity is created. */
        @JvmField
        var actionBarHeight = 0

        /** Height of the status bar in px. */
        @JvmField
        var statusBarHeight = 0

        /** Offset for the pull-to-refresh indicator, so it shows below the toolbar. */
        @JvmField
        var refreshProgressOffset = 0

        /** Height of the toolbar of the last created activity. */
        var toolbarHeight = 0

        const val DEFAULT_FLAGS = 0

        const val defaultCode = 0
    }

    /** Posted to ask the next resumed activity to recreate itself, e.g. after a theme change. */
    class ForceNextRecreateEvent

    /** The layout set as content view; 0 sets none. */
    open val layoutId: Int
        get() = 0

    @JvmField
    var isTablet = false

    var forcePortraitOnPhone = false

    /** True between onStart and onStop. */
    @JvmField
    var isRunning = false

    /** True between onResume and onPause. */
    @JvmField
    var resumed = false

    @JvmField
    var appBarLayout: AppBarLayout? = null

    @JvmField
    var appBarOffset = 0

    @JvmField
    var progressDialog: Dialog? = null

    @JvmField
    var toolbar: Toolbar? = null

    var collapsingToolbar: CollapsingToolbarLayout? = null

    /** A view shown in place of the title, e.g. the app's logo. */
    var brandingView: View? = null

    var titleView: TextView? = null

    /** The screen last shown through showScreen, or restored from the fragment manager. */
    var shownScreen: ScreenFragment? = null

    open val currentScreen: ScreenFragment?
        get() = shownScreen

    /** The "title" extra, set as title when the activity starts. */
    val titleText: String?
        get() = intent?.getStringExtra("title")

    /** The "item" extra the activity was started with. */
    @JvmField
    var itemName: String? = null

    /** The "index" extra the activity was started with, -1 when absent. */
    var itemIndex = -1

    /** The request code the activity was started for, passed as the "index" extra (as fragments keep theirs). */
    val requestCode: Int
        get() = itemIndex

    open val isCurrentScreenReady: Boolean
        get() = currentScreen?.isAdded == true


    val isLandscape: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    val windowCenter: Point
        get() = window.decorView.let { Point(it.width / 2, it.height / 2) }

    /** Dark status bar icons for light backgrounds. */
    var lightStatusBar: Boolean
        get() = WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars
        set(value) {
            WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = value
        }

    @JvmName("setLightStatusBarNow")
    fun setLightStatusBar(light: Boolean) {
        lightStatusBar = light
    }

    /** The options menu of the activity, 0 for none. */
    open val menuId: Int
        get() = 0

    /** The color of the toolbar's icons. */
    open val themeColor: Int
        get() = ResourceHelper.getOnPrimaryColor(this)

    /** The color of the toolbar's title. */
    open val toolbarTitleColor: Int
        get() = ResourceHelper.getOnPrimaryColor(this)

    /** The status bar color, null to keep the theme's. */
    open fun statusBarColor(): Int? = null

    /** The navigation bar color, null to keep the theme's. */
    open fun navigationBarColor(): Int? = null

    /** Set while a configuration change is laid out anew; layout listeners wait for it to end. */
    @JvmField
    var configurationChanging = false

    var isConfigurationChanging: Boolean
        get() = configurationChanging
        set(value) {
            configurationChanging = value
        }

    /** True once the window's views are laid out and no new layout is pending. */
    fun isWindowLaidOut() = window?.decorView?.let { it.isLaidOut && !it.isLayoutRequested } == true

    private var eventBusRegistered = false

    private val pendingWhileRunning = mutableListOf<() -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        isTablet = resources.getBoolean(R.bool.is_tablet)
        forcePortraitOnPhone = resources.getBoolean(R.bool.force_portrait_on_phone)
        if (!isTablet && forcePortraitOnPhone)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        super.onCreate(savedInstanceState)

        itemName = intent?.getStringExtra("item")
        itemIndex = intent?.getIntExtra("index", -1) ?: -1

        TypedValue().let {
            if (theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, it, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(it.data, resources.displayMetrics)
        }
        resources.getIdentifier("status_bar_height", "dimen", "android").takeIf { it != 0 }?.let {
            statusBarHeight = resources.getDimensionPixelSize(it)
        }
        refreshProgressOffset = actionBarHeight + statusBarHeight

        applyWindowFlags()

        if (layoutId != 0)
            try {
                setContentView(layoutId)
            } catch (e: InflateException) {
                // A layout that cannot be inflated (a missing WebView, say) gets the fallback one.
                val fallback = getFallbackLayoutId()
                if (fallback == 0) throw e
                logThrowable(5, e)
                setContentView(fallback)
            }

        if (hasLightWindowBackground())
            lightStatusBar = true

        toolbar = findViewById(R.id.toolbar)
        toolbar?.let {
            setSupportActionBar(it)
            setupToolbar()
        }
        statusBarColor()?.let { window.statusBarColor = it }
        navigationBarColor()?.let { window.navigationBarColor = it }
        toolbarHeight = actionBarHeight
        appBarLayout = findViewById(R.id.appBarLayout)
        appBarLayout?.addOnOffsetChangedListener(this)
        collapsingToolbar = findViewById(R.id.collapsingToolbar)

        supportFragmentManager.addOnBackStackChangedListener(this)
        if (savedInstanceState != null)
            shownScreen = supportFragmentManager.getLastScreen(null)

        // Subclasses that receive events declare onEventMainThread methods; others have none
        eventBusRegistered = try {
            EventBus.getDefault().register(this)
            true
        } catch (t: Throwable) {
            false
        }

        onCreateView(savedInstanceState)
        onRestoreState(savedInstanceState)
    }

    /** Called once the content view is set, to look up and set up the views. */
    open fun onCreateView(savedInstanceState: Bundle?) {}

    /** Called after onCreateView, with the saved state if the activity is recreated. */
    open fun onRestoreState(savedInstanceState: Bundle?) {}

    override fun onConfigurationChanged(newConfig: Configuration) {
        configurationChanging = true
        super.onConfigurationChanged(newConfig)
    }

    override fun onStart() {
        super.onStart()
        isRunning = true

        val pending = pendingWhileRunning.toList()
        pendingWhileRunning.clear()
        pending.forEach { it() }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onStop() {
        isRunning = false
        super.onStop()
    }

    override fun onDestroy() {
        if (eventBusRegistered)
            EventBus.getDefault().unregister(this)
        eventBusRegistered = false
        appBarLayout?.removeOnOffsetChangedListener(this)
        supportFragmentManager.removeOnBackStackChangedListener(this)
        progressDialog?.let { if (it.isShowing) it.dismiss() }
        progressDialog = null
        super.onDestroy()
    }

    /** Runs the action now when the activity is running, else when it starts again. */
    fun doWhenRunning(action: () -> Unit) {
        if (isRunning)
            action()
        else
            pendingWhileRunning.add(action)
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        titleView?.text = title
    }

    // region Toolbar

    /** Shows the up button and colors the toolbar with [themeColor] and [toolbarTitleColor]. */
    open fun setupToolbar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(!isTaskRoot)
        toolbar?.setTitleTextColor(toolbarTitleColor)
        toolbar?.navigationIcon?.setTint(themeColor)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (menuId != 0)
            menuInflater.inflate(menuId, menu)
        if (!menuVisible)
            for (i in 0 until menu.size()) menu.getItem(i).isVisible = false
        return super.onCreateOptionsMenu(menu)
    }

    private var menuVisible = true

    /** Hides (or shows again) the toolbar's options menu, e.g. while the drawer is open. */
    fun setMenuVisible(visible: Boolean) {
        if (menuVisible == visible) return
        menuVisible = visible
        invalidateOptionsMenu()
    }

    /** Window flags to set before the content view, e.g. translucent bars; none by default. */
    open fun applyWindowFlags() {}

    /** Whether the system bars stay opaque (no content drawn behind them). */
    open val opaqueSystemBars: Boolean
        get() = false

    /** With a light window background, the status bar icons are dark. */
    open fun hasLightWindowBackground(): Boolean = false

    /** The layout used when [layoutId] cannot be inflated; 0 for none (the failure is thrown). */
    open fun getFallbackLayoutId(): Int = 0

    /** Whether a tap outside [editText] takes the focus (and the keyboard) away from it. */
    open fun isFocusTrackable(editText: EditText): Boolean = true

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val focused = currentFocus
            if (focused is EditText && isFocusTrackable(focused)) {
                val bounds = Rect()
                focused.getGlobalVisibleRect(bounds)
                if (!bounds.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    focused.clearFocus()
                    focused.hideKeyboard()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /** The app's language changed (posted on the EventBus): the screen is rebuilt in it. */
    open fun onEventMainThread(locale: Locale) {
        recreate()
    }

    /** True while no request of this screen is running, so input is accepted. */
    open val isSignInFlowStarted: Boolean
        get() = true

    /** Whether the user signs in from this screen as a business (company) account. */
    open val signInAsBusiness: Boolean
        get() = false

    /** Large tablets (sw720dp) get wider layouts. */
    val isLargeTablet: Boolean
        get() = resources.getBoolean(R.bool.is_large_tablet)

    /** Called when a container scrolling above the content is shown or hidden. */
    open fun onScrollContainerToggled(shown: Boolean) {
        if (shown) setAppBarExpanded(true)
        refreshToolbarState()
    }

    /** The view with [id] in this activity's layout, null when there is none. */
    open fun findCachedViewById(id: Int): View? = findViewById(id)

    /** Starts the app again from its launcher, in a new task, so that app-wide settings apply. */
    fun restartApp() {
        startActivity(packageManager.getLaunchIntentForPackage(packageName)
            ?.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /** The display size as in portrait: the short side as x. */
    val portraitSize: Point
        get() = resources.displayMetrics.let { Point(minOf(it.widthPixels, it.heightPixels), maxOf(it.widthPixels, it.heightPixels)) }

    /** The display size in dp as in landscape: the long side as x. */
    open val landscapeSize: Point
        get() = resources.displayMetrics.let { Point((maxOf(it.widthPixels, it.heightPixels) / it.density).toInt(), (minOf(it.widthPixels, it.heightPixels) / it.density).toInt()) }

    /** The window's size in pixels. */
    fun getWindowSize(): Point = window.decorView.let { Point(it.width, it.height) }.takeIf { it.x > 0 && it.y > 0 }
        ?: resources.displayMetrics.let { Point(it.widthPixels, it.heightPixels) }

    /** Applies the top window inset to the app bar (or the toolbar without one), so it stays below the status bar. */
    fun applyTopInset(inset: Int) {
        (appBarLayout ?: toolbar)?.let { it.setPadding(it.paddingLeft, inset, it.paddingRight, it.paddingBottom) }
    }

    /** Sets up (true) or takes down (false) the chrome of an action mode: a light status bar under the mode's bar. */
    fun showActionMode(shown: Boolean) {
        lightStatusBar = shown || hasLightWindowBackground()
    }

    /** The screen shown now. */
    fun activeScreen(): ScreenFragment? = currentScreen

    /** Public, so that fragments can hand a result on to their activity. */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /** Sets the toolbar's subtitle (null clears it), scrolled as a marquee when it is too long. */
    fun setSubtitleMarquee(subtitle: CharSequence?) {
        val bar = toolbar ?: return
        bar.subtitle = subtitle
        (0 until bar.childCount).map { bar.getChildAt(it) }.filterIsInstance<TextView>().firstOrNull { it.text == subtitle }?.run {
            ellipsize = android.text.TextUtils.TruncateAt.MARQUEE
            marqueeRepeatLimit = -1
            isSelected = true
        }
    }

    /** The height the toolbar takes on screen. */
    open fun getToolbarHeight() = toolbar?.height?.takeIf { it > 0 } ?: actionBarHeight

    /** Marks the app bar as lifted over scrolled content. */
    open fun setAppBarSelected(selected: Boolean) {
        appBarLayout?.isSelected = selected
        setToolbarSelected(selected)
    }

    open fun setToolbarSelected(selected: Boolean) {}

    /** Puts the app bar back in its resting state: expanded, and lifted (elevated) over the content. */
    open fun restoreAppBar() {
        setAppBarExpanded(true)
        appBarLayout?.setLifted(true)
        setAppBarSelected(true)
    }

    open fun refreshToolbarState() {
        currentScreen?.updateToolbar()
    }

    open fun isLiftOnScroll() = appBarLayout?.isLiftOnScroll == true

    open fun setAppBarExpanded(expanded: Boolean) {
        appBarLayout?.setExpanded(expanded)
    }

    /** Expands or collapses the app bar unless the user is interacting with the screen. */
    open fun setAppBarExpandedIfIdle(expanded: Boolean) {
        if (!isFinishing)
            setAppBarExpanded(expanded)
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        appBarOffset = verticalOffset
        currentScreen?.onOffsetChanged(appBarLayout, verticalOffset)
    }

    // endregion

    // region Screens

    override fun onBackStackChanged() {
        shownScreen = supportFragmentManager.getLastScreen { it.isAdded && !it.isRemoving }
        refreshToolbarState()
    }

    /**
     * Shows [screen] in [container]. With [addToBackStack] back returns to the previous screen;
     * [approveCancellation] lets the transaction be dropped if the state is already saved;
     * [clearIfRequested] pops the back stack first.
     */
    open fun showScreen(
        screen: ScreenFragment,
        container: Int = R.id.container,
        transition: Transition? = Transition.OPEN,
        addToBackStack: Boolean = true,
        approveCancellation: Boolean = false,
        clearIfRequested: Boolean = false
    ) {
        val fm = supportFragmentManager
        if (fm.isStateSaved && !approveCancellation)
            return

        if (clearIfRequested && fm.backStackEntryCount > 0)
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        shownScreen = screen
        val ft = fm.beginTransaction()
        transition?.apply(ft)
        ft.replace(container, screen, tagOf(screen))
        if (addToBackStack)
            ft.addToBackStack(tagOf(screen))
        commit(ft, approveCancellation)
    }

    fun showScreen(screen: ScreenProvider, animate: Boolean = true) =
        showScreen(screen.create(), transition = if (animate) Transition.OPEN else null)

    fun showScreen(dialog: DialogProvider, animate: Boolean = true) = showDialog(dialog.create(), animate)

    fun showFragment(
        fragment: ScreenFragment,
        container: Int = R.id.container,
        transition: Transition? = Transition.OPEN,
        addToBackStack: Boolean = true,
        approveCancellation: Boolean = false,
        clearIfRequested: Boolean = false
    ) = showScreen(fragment, container, transition, addToBackStack, approveCancellation, clearIfRequested)

    fun showFragment(dialog: DialogScreenFragment, animate: Boolean = true) = showDialog(dialog, animate)

    fun replaceScreen(screen: ScreenProvider, container: Int, transition: Transition? = Transition.OPEN, addToBackStack: Boolean = true) =
        showScreen(screen.create(), container, transition, addToBackStack)

    fun replaceScreen(screen: ScreenFragment, container: Int, transition: Transition? = Transition.OPEN, addToBackStack: Boolean = true) =
        showScreen(screen, container, transition, addToBackStack)

    /** Adds [fragment] on top of [container] without replacing what is there. */
    fun addFragment(
        fragment: Fragment,
        container: Int = R.id.container,
        transition: Transition? = null,
        addToBackStack: Boolean = false,
        animate: Boolean = true
    ) {
        if (fragment is DialogScreenFragment) {
            showDialog(fragment, animate)
            return
        }
        val fm = supportFragmentManager
        if (fm.isStateSaved)
            return
        val ft = fm.beginTransaction()
        if (animate)
            (transition ?: Transition.FADE).apply(ft)
        ft.add(container, fragment, tagOf(fragment))
        if (addToBackStack)
            ft.addToBackStack(tagOf(fragment))
        commit(ft, false)
    }

    fun addFragment(screen: ScreenProvider, container: Int) = addFragment(screen.create(), container)

    /** Removes the fragments shown for [screen], whether created from it or tagged with its name. */
    fun removeScreen(screen: ScreenProvider) {
        val tag = screenTag(screen)
        supportFragmentManager.fragments
            .filter { (it as? ScreenFragment)?.screen == screen || it.tag == tag }
            .forEach { removeFragment(it) }
    }

    private fun screenTag(screen: ScreenProvider) = "${screen.name}_${ScreenProvider.DEFAULT_TAB}"

    /** A screen created for a provider is tagged with the provider's name, others with their class. */
    private fun tagOf(fragment: Fragment) = (fragment as? ScreenFragment)?.screen?.let { screenTag(it) } ?: fragment.javaClass.name

    fun removeFragment(fragment: Fragment) {
        if (supportFragmentManager.isStateSaved || !fragment.isAdded)
            return
        commit(supportFragmentManager.beginTransaction().remove(fragment), false)
    }

    private fun commit(ft: FragmentTransaction, allowStateLoss: Boolean) {
        try {
            if (allowStateLoss) ft.commitAllowingStateLoss() else ft.commit()
        } catch (t: Throwable) {
            logThrowable(6, t)
        }
    }

    /** Shows a dialog screen; without [animate] it appears without the window animation. */
    fun showDialog(dialog: DialogScreenFragment, animate: Boolean = true) {
        val fm = supportFragmentManager
        if (fm.isStateSaved)
            return
        try {
            if (!animate)
                dialog.setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, 0)
            dialog.show(fm, dialog.javaClass.name)
        } catch (t: Throwable) {
            logThrowable(6, t)
        }
    }

    fun showDialog(dialog: DialogProvider, animate: Boolean = true) = showDialog(dialog.create(), animate)

    fun showDialogFragment(dialog: DialogScreenFragment, animate: Boolean = true) = showDialog(dialog, animate)

    // endregion

    // region Back

    override fun onBackPressed() {
        if (!onBackPressedIntercepted())
            handleBackPress()
    }

    /** Returning true consumes the back press before any screen sees it. */
    open fun onBackPressedIntercepted(): Boolean = false

    /** Back goes to the current screen first, then to the fragment back stack or leaves. */
    open fun handleBackPress() {
        if (!handleScreenBack())
            super.onBackPressed()
    }

    /** True when the shown screen handled the back press itself. */
    open fun handleScreenBack(): Boolean = currentScreen?.takeIf { it.isAdded }?.handleBack() == true

    // endregion

    // region Progress

    fun showProgress(messageRes: Int, titleRes: Int? = null, indeterminate: Boolean = true) =
        showProgress(getString(messageRes), titleRes?.let { getString(it) }, indeterminate)

    /** Shows a progress dialog with [message], replacing one already shown. */
    @Suppress("DEPRECATION")
    fun showProgress(message: String, title: String? = null, indeterminate: Boolean = true) {
        if (isFinishing)
            return
        val dialog = (progressDialog as? ProgressDialog)?.takeIf { it.isShowing } ?: ProgressDialog(this).also {
            progressDialog?.dismiss()
            progressDialog = it
        }
        dialog.setTitle(title)
        dialog.setMessage(message)
        dialog.isIndeterminate = indeterminate
        if (!indeterminate) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            dialog.max = 100
        }
        if (!dialog.isShowing)
            try {
                dialog.show()
            } catch (t: Throwable) {
                logThrowable(5, t)
            }
    }

    fun showProgressMessage(message: String) = showProgress(message)

    fun isProgressShowing() = progressDialog?.isShowing == true

    /** Dismisses the progress dialog; true when one was showing. */
    open fun dismissProgress2(): Boolean {
        val dialog = progressDialog ?: return false
        progressDialog = null
        val wasShowing = dialog.isShowing
        try {
            dialog.dismiss()
        } catch (t: Throwable) {
            logThrowable(5, t)
        }
        return wasShowing
    }

    open fun dismissProgress() {
        dismissProgress2()
    }

    /** Dismisses the progress dialog; true when one was showing. */
    fun hideProgress(): Boolean {
        val wasShowing = isProgressShowing()
        dismissProgress()
        return wasShowing
    }

    /** Shows a progress dialog that the user can cancel with back. */
    fun showProgressCancellable(messageRes: Int) {
        showProgress(messageRes)
        progressDialog?.setCancelable(true)
    }

    /** Shows or hides the progress view of the layout. */
    open fun setProgressVisibility(visibility: Int) {
        findViewById<View>(R.id.progressMain)?.visibility = visibility
    }

    /** The visibility of the layout's progress view, null when it has none. */
    var progressVisibility: Int?
        get() = findViewById<View>(R.id.progressMain)?.visibility
        set(value) {
            if (value != null)
                setProgressVisibility(value)
        }

    fun lockOrientation() = lockOrientationToCurrent()

    fun unlockOrientation() {
        if (!isTablet && forcePortraitOnPhone)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else
            resetOrientation()
    }

    // endregion

    // region Messages

    fun showMessage(textRes: Int) = showMessage(getString(textRes))

    fun showMessage(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /** The last snackbar shown, to dismiss it. */
    var lastSnackbar: java.lang.ref.WeakReference<Snackbar>? = null

    /** Shows a snackbar; [action] runs when [actionText] is tapped. */
    fun showSnackbar(
        text: CharSequence,
        duration: Int = Snackbar.LENGTH_LONG,
        color: Int? = null,
        actionText: CharSequence? = null,
        textColor: Int? = null,
        action: (() -> Unit)? = null
    ): Snackbar? {
        val root = findViewById<View>(R.id.coordinatorLayout) ?: findViewById(android.R.id.content) ?: return null
        return try {
            Snackbar.make(root, text, duration).apply {
                color?.let { setBackgroundTint(it) }
                textColor?.let { setTextColor(it) }
                if (actionText != null)
                    setAction(actionText) { action?.invoke() }
                show()
                lastSnackbar = java.lang.ref.WeakReference(this)
            }
        } catch (t: Throwable) {
            logThrowable(5, t)
            null
        }
    }

    fun showSnackbar(
        textRes: Int,
        duration: Int = Snackbar.LENGTH_LONG,
        color: Int? = null,
        actionText: CharSequence? = null,
        textColor: Int? = null,
        action: (() -> Unit)? = null
    ) = showSnackbar(getString(textRes), duration, color, actionText, textColor, action)

    fun showActionSnackbar(
        text: CharSequence,
        duration: Int = Snackbar.LENGTH_INDEFINITE,
        actionColor: Int? = null,
        actionText: CharSequence? = null,
        action: (() -> Unit)? = null
    ) = showSnackbar(text, duration, null, actionText, null, action)?.apply {
        actionColor?.let { setActionTextColor(it) }
    }

    // endregion
}
