package com.dorderio.core.fragment

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.core.logError
import app.display.ScreenProvider
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.base.Config
import com.dorderio.invitations.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import de.greenrobot.event.EventBus

/**
 * Base of the app's screens: inflates the layout a subclass names, hands the view to
 * [onCreateView], shows progress and toasts, and reads the "page" and "page_title" arguments a
 * pager gives its pages.
 */
abstract class ScreenFragment : Fragment() {

    companion object {
        const val defaultState = 0
    }

    /** The content layout; screens name it under one of these three names. */
    open val layoutId: Int
        get() = layoutResId

    open val layoutResId: Int
        get() = layoutRes

    open val layoutRes: Int
        get() = 0

    /** Inflated in place of the content layout when that fails. */
    open val fallbackLayoutId: Int
        get() = R.layout.fragment_fallback

    /** The options menu of the screen, 0 for none. */
    open fun getMenuResId(): Int = 0

    /** Whether the screen adds items to the options menu (Fragment.hasOptionsMenu is final). */
    open fun showsOptionsMenu(): Boolean = getMenuResId() != 0

    /** The screen this fragment was created for. */
    open val screen: ScreenProvider?
        get() = null

    val screenProvider: ScreenProvider?
        get() = screen

    /** The page position in a pager, from the "page" argument. */
    val position: Int
        get() = arguments?.getInt("page", 0) ?: 0

    /** The title given by a pager in "page_title", else the screen's name. */
    open val title: String
        get() = arguments?.getString("page_title") ?: screen?.name ?: ""

    /** The screen this one is nested in, when it is a page of another screen. */
    val parentScreen: ScreenFragment?
        get() = parentFragment as? ScreenFragment

    /** The pager this screen is a page of: its parent screen or its activity, when that is a [Pager]. */
    open val pager: Pager?
        get() = (parentFragment as? Pager) ?: (activity as? Pager)

    /** True when the pager does not page: it has fewer than two pages. */
    open val pagerDisabled: Boolean
        get() = pager.let { it == null || it.count < 2 }

    /** The shadow under the toolbar that lists raise as they scroll, by default the vListShadow view. */
    open val shadowView: View?
        get() = view?.findViewById(R.id.vListShadow)

    open val toolbarActivity: ToolbarActivity?
        get() = activity as? ToolbarActivity

    @JvmField
    var shown = false

    @JvmField
    var wasDestroyed = false

    var isTablet = false

    val isLandscape: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    val isPortrait: Boolean
        get() = !isLandscape

    /** The size of the display in px, the window's when attached. */
    val screenSize: Point
        get() = displaySize()

    val displaySize: Point
        get() = displaySize()

    fun displaySize(): Point {
        val metrics = (activity?.resources ?: app.display.ResourceHelper.defaultResources ?: resources).displayMetrics
        return Point(metrics.widthPixels, metrics.heightPixels)
    }

    open val isSearchEnabled: Boolean
        get() = false

    /** True once the screen's view holds its content. */
    open val isLoaded: Boolean
        get() = view != null

    private var inflationFailed = false

    private var eventBusRegistered = false

    override fun onAttach(context: Context) {
        Config.fragmentCallbacks?.onFragmentPreAttached(this, context)
        super.onAttach(context)
        Config.fragmentCallbacks?.onFragmentAttached(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Config.fragmentCallbacks?.onFragmentPreCreated(this, savedInstanceState)
        super.onCreate(savedInstanceState)
        isTablet = resources.getBoolean(R.bool.is_tablet)
        setHasOptionsMenu(showsOptionsMenu())
        // Subclasses that receive events declare onEventMainThread methods; others have none
        eventBusRegistered = try {
            EventBus.getDefault().register(this)
            true
        } catch (t: Throwable) {
            false
        }
        Config.fragmentCallbacks?.onFragmentCreated(this)
    }

    /** Called once the layout is inflated, before [onCreateView]. */
    open fun onCreate2(savedInstanceState: Bundle?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        inflationFailed = false
        return try {
            inflater.inflate(layoutId, container, false)
        } catch (t: Throwable) {
            logError(Exception("Error inflating layout $layoutId for fragment ${javaClass.simpleName}", t))
            inflationFailed = true
            inflater.inflate(fallbackLayoutId, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        wasDestroyed = false
        if (!inflationFailed) {
            onCreate2(savedInstanceState)
            onCreateView(savedInstanceState)
            restoreInstanceState(savedInstanceState)
            onViewCreated(savedInstanceState)
        }
        Config.fragmentCallbacks?.onFragmentViewCreated(this, savedInstanceState)
    }

    /** Called last once the view is created and the saved state restored. */
    open fun onViewCreated(savedInstanceState: Bundle?) {}

    /** Called once the layout is inflated, to look up and set up the views. */
    open fun onCreateView(savedInstanceState: Bundle?) {}

    /** Called after onCreateView, with the saved state if the screen is recreated. */
    open fun restoreInstanceState(savedInstanceState: Bundle?) {}

    override fun onStart() {
        super.onStart()
        Config.fragmentCallbacks?.onFragmentStarted(this)
        onStart2()
    }

    /** Called when the screen starts. */
    open fun onStart2() {
        updateToolbar()
    }

    override fun onResume() {
        super.onResume()
        if (!shown && isVisible) {
            shown = true
            shownToUser = false
            setVisibleToUser(true)
        }
        Config.fragmentCallbacks?.onFragmentResumed(this)
    }

    override fun onPause() {
        Config.fragmentCallbacks?.onFragmentPaused(this)
        super.onPause()
    }

    override fun onStop() {
        Config.fragmentCallbacks?.onFragmentStopped(this)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Config.fragmentCallbacks?.onFragmentSaveInstanceState(this, outState)
    }

    override fun onDestroyView() {
        Config.fragmentCallbacks?.onFragmentViewDestroyed(this)
        if (shown) {
            shown = false
            setVisibleToUser(false)
        }
        wasDestroyed = true
        super.onDestroyView()
    }

    override fun onDestroy() {
        Config.fragmentCallbacks?.onFragmentDestroyed(this)
        if (eventBusRegistered)
            EventBus.getDefault().unregister(this)
        eventBusRegistered = false
        release()
        super.onDestroy()
    }

    override fun onDetach() {
        Config.fragmentCallbacks?.onFragmentDetached(this)
        super.onDetach()
    }

    /** Frees what the screen holds when it is destroyed. */
    open fun release() {}

    /** Called when the screen becomes visible to the user or stops being visible. */
    open fun setVisibleToUser(visible: Boolean) {
        if (visible != shownToUser) {
            shownToUser = visible
            onVisibilityChanged(visible)
        }
    }

    private var shownToUser = true

    /** False while a pager shows another page than this one. */
    val isVisibleToUser: Boolean
        get() = shownToUser

    val visibleToUser: Boolean
        @JvmName("visibleToUserValue") get() = shownToUser

    /** Called when the screen becomes visible to the user, or stops being, within its pager. */
    open fun onVisibilityChanged(visible: Boolean) {}

    /** Reloads the screen's content. */
    open fun refresh() {}

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val menuResId = getMenuResId()
        if (menuResId != 0)
            inflater.inflate(menuResId, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    // region Toolbar

    open fun shouldShowToolbar() = true

    fun hasToolbar() = shouldShowToolbar()

    /** Shows or hides the host's toolbar for this screen, when it is the host's current screen. */
    open fun updateToolbar() {
        val activity = toolbarActivity ?: return
        if (activity.currentScreen !== this)
            return
        activity.supportActionBar?.let { if (shouldShowToolbar()) it.show() else it.hide() }
    }

    open fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {}

    // endregion

    /** True when the screen handled the back press itself. */
    open fun handleBack(): Boolean = false

    // region Progress and messages

    /** Shows or hides the progress view of the layout. */
    open fun updateProgress(visibility: Int) {
        view?.findViewById<View>(R.id.progressMain)?.visibility = visibility
    }

    /**
     * Shows or hides the progress view of this screen's layout, or of its activity's when the
     * layout has none.
     */
    open fun setProgressVisibility(visibility: Int) {
        val progress = view?.findViewById<View>(R.id.progressMain)
        if (progress != null)
            progress.visibility = visibility
        else
            toolbarActivity?.setProgressVisibility(visibility)
    }

    fun showProgress() = setProgressVisibility(View.VISIBLE)

    /** Hides the progress view and any progress dialog of the activity. */
    fun hideProgress() {
        setProgressVisibility(View.GONE)
        toolbarActivity?.dismissProgress()
    }

    /** The name of the screen in logs and analytics, as users see it (the key of its caches, as [com.dorderio.app.model.Cache.defaultScreens] names them). */
    open val screenName: String
        get() = screen?.description ?: javaClass.simpleName

    /** Whether the screen is a root screen of the drawer (the drawer opens from it). */
    open val showsDrawer: Boolean
        get() = toolbarActivity is com.dorderio.core.activity.DrawerActivity && parentScreen == null && !isRemoving

    fun isLargeTablet(): Boolean = resources.getBoolean(R.bool.is_large_tablet)

    /** Whether the user signs in from this screen as a business (company) account. */
    open val signInAsBusiness: Boolean
        get() = false

    /** The view with [id] in this screen's layout, null when there is none (or no view yet). */
    open fun findCachedViewById(id: Int): View? = view?.findViewById(id)

    /** Drops the views a subclass keeps by id; subclasses call it from onDestroyView. */
    open fun clearViews() {}

    /** Drops a subclass's own cache of views by id, as [clearViews]. */
    open fun clearViewCache() {}

    /** The activity's progress dialog, when it shows one. */
    val progressDialog: android.app.Dialog?
        get() = toolbarActivity?.progressDialog

    /** Shows the activity's progress dialog with [messageRes] (and [titleRes]). */
    fun showProgress(@androidx.annotation.StringRes messageRes: Int, @androidx.annotation.StringRes titleRes: Int? = null) {
        toolbarActivity?.showProgress(messageRes, titleRes)
    }

    fun showProgressDialog(@androidx.annotation.StringRes messageRes: Int, @androidx.annotation.StringRes titleRes: Int? = null) =
        showProgress(messageRes, titleRes)

    /** Dismisses the activity's progress dialog. */
    fun dismissProgress() {
        toolbarActivity?.dismissProgress()
    }

    /**
     * Closes the screen: the activity finishes when this is its only screen (a container's root),
     * else the screen is removed.
     */
    open fun close() {
        val activity = activity ?: return
        if (parentFragment == null && parentFragmentManager.backStackEntryCount == 0 && activity is com.dorderio.core.activity.ContainerActivity)
            activity.finish()
        else
            dismiss()
    }

    /** Adds [fragment] as a child screen into [container] of this screen's layout. */
    fun showFragment(fragment: Fragment, container: Int, animate: Boolean = true) {
        if (!isAdded || childFragmentManager.isStateSaved)
            return
        val ft = childFragmentManager.beginTransaction()
        if (animate)
            Transition.FADE.apply(ft)
        try {
            ft.add(container, fragment, fragment.javaClass.name).commit()
        } catch (t: Throwable) {
            logError(t)
        }
    }

    /**
     * Shows [fragment] as a child screen in [container] of this screen's layout, with the
     * animations of [transition], added to the child back stack when [addToBackStack] is true.
     */
    fun showChildScreen(fragment: Fragment, container: Int, transition: Transition?, addToBackStack: Boolean) {
        if (!isAdded || childFragmentManager.isStateSaved)
            return
        val ft = childFragmentManager.beginTransaction()
        transition?.apply(ft)
        ft.replace(container, fragment, fragment.javaClass.name)
        if (addToBackStack)
            ft.addToBackStack(fragment.javaClass.name)
        try {
            ft.commit()
        } catch (t: Throwable) {
            logError(t)
        }
    }

    /** Called after a silent update reloaded the arguments and refreshed: the toolbar shows them. */
    open fun onSilentUpdate() {
        updateToolbar()
    }

    /** The last snackbar the host activity showed. */
    val lastSnackbar get() = (activity as? com.dorderio.core.activity.ToolbarActivity)?.lastSnackbar

    /** Leaves for the home screen: the main activity, brought to the top of the task. */
    fun goToHome() {
        val host = activity ?: return
        startActivity(android.content.Intent(host, com.dorderio.app.activity.main.MainActivity::class.java)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    /** Removes this screen: pops it when it is the top of the back stack, finishes a container that shows it alone, else removes it; in the editor's pull-out, the pull-out closes with it. */
    open fun dismiss() {
        if (!isAdded || isRemoving) return
        if (id == R.id.rlPullOutContainer) com.dorderio.app.model.Event("cmdHidePullOutPicker").post()
        val fm = parentFragmentManager
        try {
            if (fm.backStackEntryCount > 0 && fm.fragments.lastOrNull() === this)
                fm.popBackStack()
            else if (fm.backStackEntryCount == 0 && (activity as? com.dorderio.core.activity.ContainerActivity)?.currentScreen === this)
                activity?.finish()
            else
                fm.beginTransaction().remove(this).commitAllowingStateLoss()
        } catch (t: Throwable) {
            logError(t)
        }
    }

    /** Shows a snackbar on the activity; [action] runs when [actionText] is tapped. */
    fun showSnackbar(
        text: CharSequence?,
        duration: Int = Snackbar.LENGTH_LONG,
        color: Int? = null,
        actionText: CharSequence? = null,
        action: (() -> Unit)? = null
    ): Snackbar? = toolbarActivity?.showSnackbar(text ?: "", duration, color, actionText, null, action)

    fun showSnackbar(
        textRes: Int,
        duration: Int = Snackbar.LENGTH_LONG,
        color: Int? = null,
        actionText: CharSequence? = null,
        action: (() -> Unit)? = null
    ): Snackbar? = if (isAdded) showSnackbar(getString(textRes), duration, color, actionText, action) else null

    fun showSnackbar(
        textRes: Int,
        duration: Int,
        color: Int?,
        actionTextRes: Int,
        action: (() -> Unit)? = null
    ): Snackbar? = if (isAdded) showSnackbar(getString(textRes), duration, color, getString(actionTextRes), action) else null

    fun showToast(textRes: Int) = showToast(getString(textRes))

    fun toast(textRes: Int) = showToast(textRes)

    /** Whether the screen has been shown to the user (and not destroyed since). */
    val isShown: Boolean
        get() = shown

    fun showToast(text: String) {
        context?.let { Toast.makeText(it, text, Toast.LENGTH_SHORT).show() }
    }

    // endregion
}
