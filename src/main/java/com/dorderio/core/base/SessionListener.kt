/*
 * Tracks whether the app is in the foreground by counting activity lifecycle callbacks, and
 * reports session starts, session ends and screen changes to Config.activityCallbacks. Two
 * ResourceHelper counters hold the shared state: one rises on create and falls on destroy, the
 * other rises on start and falls on stop. A background transition is only confirmed 3 s after the
 * started count reaches zero, so a quick switch between activities does not end the session.
 */
package com.dorderio.core.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.core.describeNetwork
import app.core.logInfo
import app.display.ResourceHelper

class SessionListener : Application.ActivityLifecycleCallbacks {
    /**
     * Starts true so the first started activity always opens a session.
     */
    private var inBackground = true
    private var backgroundTimestamp = 0L

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        ResourceHelper.initResources(activity)
        ResourceHelper.cachedAccentColor++
    }

    override fun onActivityDestroyed(activity: Activity) {
        ResourceHelper.cachedAccentColor--
    }

    override fun onActivityPaused(activity: Activity) {
        activity.applicationContext?.let { ResourceHelper.updateResources(it) }
    }

    override fun onActivityResumed(activity: Activity) {
        ResourceHelper.updateResources(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
        ResourceHelper.updateResources(activity)

        ResourceHelper.cachedPrimaryColor++

        if (ResourceHelper.cachedPrimaryColor > 1) {
            inBackground = false
            Config.activityCallbacks?.onScreenEvent(activity::class.java.name, activity)
        } else if (inBackground || (backgroundTimestamp + 3_000L < System.currentTimeMillis())) {
            // Example: stopped at t=10,000 ms and restarted at 11,000 ms, the 3 s check has not
            // run yet and 13,000 is not below 11,000, so no new session starts.
            inBackground = false
            logInfo("APP IN FOREGROUND, network status ${describeNetwork(activity)}")

            Config.activityCallbacks?.onSessionStart(activity, true)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        ResourceHelper.cachedPrimaryColor--

        if (ResourceHelper.cachedPrimaryColor == 0) {
            backgroundTimestamp = System.currentTimeMillis()

            // The lambda holds the stopped activity until it runs, and does nothing if an activity
            // was started meanwhile.
            runAfterDelay(3_000L) {
                if (ResourceHelper.cachedPrimaryColor == 0 && !inBackground) {
                    inBackground = true
                    logInfo("APP IN BACKGROUND, network status ${describeNetwork(activity)}")

                    Config.activityCallbacks?.onSessionEnd(activity, activity, true)
                }
            }
        }
    }

}
