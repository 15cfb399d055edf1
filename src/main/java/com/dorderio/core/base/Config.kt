package com.dorderio.core.base

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.core.FragmentHost
import app.display.NavigationItem
import app.display.ResourceHelper.isDarkColor
import app.display.ScreenProvider
import com.dorderio.core.base.recycler.Recycler

/**
 * Process-wide hooks and styling. Every hook is nullable, and each call site uses a safe call, so
 * an unset hook just drops its events.
 */
object Config {
    // Listener
    interface ActivityEvents {
        fun onOffer(offer: Offer?, activity: Activity?)
        fun onScreenEvent(name: String, activity: Activity?)
        fun onSessionStart(firstActivity: Activity, isFirstNewSession: Boolean)
        fun onSessionEnd(activity: Activity?, context: Context, isLastSession: Boolean)

        /** Starts a session on demand, as when the app comes to the foreground. */
        fun startSession(activity: Activity, isFirstNewSession: Boolean) = onSessionStart(activity, isFirstNewSession)

        /** The user left the app from [previous]: the session ends. */
        fun onActivityLeft(previous: Activity, current: Context, fromUser: Boolean) = onSessionEnd(previous, current, fromUser)
    }

    /**
     * SessionListener reports app-level foreground and background transitions here; while this is
     * null they are not delivered anywhere.
     */
    var activityCallbacks: ActivityEvents? = null

    interface FragmentLifecycleListener {
        fun onFragmentPreAttached(fragment: Fragment, context: Context)
        fun onFragmentAttached(fragment: Fragment)
        fun onFragmentPreCreated(fragment: Fragment, savedState: Bundle?)
        fun onFragmentCreated(fragment: Fragment)
        fun onFragmentActivityCreated(fragment: Fragment, savedState: Bundle?)
        fun onFragmentViewCreated(fragment: Fragment, savedState: Bundle?)
        fun onFragmentStarted(fragment: Fragment)
        fun onFragmentResumed(fragment: Fragment)
        fun onFragmentPaused(fragment: Fragment)
        fun onFragmentStopped(fragment: Fragment)
        fun onFragmentSaveInstanceState(fragment: Fragment, outState: Bundle)
        fun onFragmentViewDestroyed(fragment: Fragment)
        fun onFragmentDestroyed(fragment: Fragment)
        fun onFragmentDetached(fragment: Fragment)

        /** The fragment is about to create its view. */
        fun onFragmentCreateView(fragment: Fragment) {}

        /** The fragment's view state has been restored. */
        fun onFragmentViewStateRestored(fragment: Fragment, savedState: Bundle?) {}
    }

    /**
     * Nullable like the other hooks; a null value means no one receives fragment lifecycle events.
     */
    var fragmentCallbacks: FragmentLifecycleListener? = null

    interface ContextModifier {
        fun createContext(context: Context, setupResources: Boolean): Context?
        fun unwrapContext(context: Context): Context?
        fun setupContext(context: Context)
    }

    var contextWrapper: ContextModifier? = null

    interface ViewToggleListener {
        fun setViewVisible(view: View, visible: Boolean)
    }

    var viewCallbacks: ViewToggleListener? = null

    interface PrefsStore {
        fun getLong(key: String): Long
        fun putLong(key: String, value: Long)

        fun registerRecycler(recycler: Recycler<*>)
        fun unregisterRecycler(recycler: Recycler<*>)

        fun getSavedLong(key: String): Long
    }

    var prefsStore: PrefsStore? = null

    // Styling
    var accentColor: Int = 0

    /**
     * The setter also recomputes toolbarTextColor, so always assign the toolbar colour here. A
     * null or non-dark colour leaves the text colour null.
     */
    var toolbarColor: Int? = null
        set(value) {
            field = value
            toolbarTextColor = if (value?.let(::isDarkColor) == true) Color.WHITE else null
        }

    /** The company's accent colour (null for none) becomes the toolbar colour of every screen. */
    fun applyAccentColor(color: Int?) {
        toolbarColor = color
    }

    var toolbarTextColor: Int? = null
        /**
         * Only the toolbarColor setter writes this, which keeps the two values in step.
         */
        private set

    // Other
    internal var startedCount = 0

    internal var showcasePrefsModifier: () -> String = { "" }

    // Providers
    @JvmField
    var listeners: Array<ScreenProvider> = arrayOf()

    /** All screens of the app (the same array as [listeners]). */
    var screens: Array<ScreenType>
        get() = listeners
        set(value) {
            listeners = value
        }
    var sessionListeners: Array<NavigationItem> = arrayOf()

    /** The drawer's items (the same array as [sessionListeners]), indexed by "extra_drawer_item". */
    var navigationItems: Array<NavigationItem>
        get() = sessionListeners
        set(value) {
            sessionListeners = value
        }

    var drawerItems: Array<NavigationItem>
        get() = sessionListeners
        set(value) {
            sessionListeners = value
        }

    /** Starts sessions on demand: the activity events' receiver. */
    val sessionHandler: ActivityEvents?
        get() = activityCallbacks
}
