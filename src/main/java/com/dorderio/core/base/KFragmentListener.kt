package com.dorderio.core.base

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.core.logVerbose
import app.core.screenName
import app.display.ResourceHelper

/**
 * The app's fragment lifecycle hooks (set as Config.fragmentCallbacks): each step is logged as a
 * breadcrumb with the fragment's screen name, so crash reports show the screens that led to them,
 * and the resources follow the configuration of the fragment's context when it attaches.
 */
class KFragmentListener : Config.FragmentLifecycleListener {
    /** The screen names of the fragments resumed now, in the order they resumed. */
    val resumedScreens: List<String>
        get() = synchronized(resumed) { resumed.toList() }

    private val resumed = mutableListOf<String>()

    private fun log(fragment: Fragment, step: String) = logVerbose("${fragment.screenName} ${fragment.javaClass.simpleName}: $step")

    override fun onFragmentPreAttached(fragment: Fragment, context: Context) {
        ResourceHelper.updateResources(context)
        log(fragment, "attaching")
    }

    override fun onFragmentAttached(fragment: Fragment) = log(fragment, "attached")

    override fun onFragmentPreCreated(fragment: Fragment, savedState: Bundle?) =
        log(fragment, if (savedState != null) "creating from saved state" else "creating")

    override fun onFragmentCreated(fragment: Fragment) = log(fragment, "created")

    override fun onFragmentActivityCreated(fragment: Fragment, savedState: Bundle?) = log(fragment, "activity created")

    override fun onFragmentViewCreated(fragment: Fragment, savedState: Bundle?) = log(fragment, "view created")

    override fun onFragmentStarted(fragment: Fragment) = log(fragment, "started")

    override fun onFragmentResumed(fragment: Fragment) {
        synchronized(resumed) { resumed += fragment.screenName }
        log(fragment, "resumed")
    }

    override fun onFragmentPaused(fragment: Fragment) {
        synchronized(resumed) { resumed.remove(fragment.screenName) }
        log(fragment, "paused")
    }

    override fun onFragmentStopped(fragment: Fragment) = log(fragment, "stopped")

    override fun onFragmentSaveInstanceState(fragment: Fragment, outState: Bundle) = log(fragment, "saving state")

    override fun onFragmentViewDestroyed(fragment: Fragment) = log(fragment, "view destroyed")

    override fun onFragmentDestroyed(fragment: Fragment) = log(fragment, "destroyed")

    override fun onFragmentDetached(fragment: Fragment) = log(fragment, "detached")
}
