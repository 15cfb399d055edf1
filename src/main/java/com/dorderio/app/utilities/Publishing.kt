package com.dorderio.app.utilities

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.dorderio.app.model.SocialTarget
import com.facebook.CallbackManager

/** A screen that posts to the user's social accounts and hears when the chosen ones change. */
interface SocialPublisher {
    val callbackManager: CallbackManager

    fun onTargetsAddedOrUpdated(added: List<SocialTarget>, updated: List<SocialTarget>)

    fun onTargetRemoved(target: SocialTarget) = onTargetsRemoved(listOf(target))

    /** A screen that lists the targets drops [removed] from its list. */
    fun onTargetsRemoved(removed: List<SocialTarget>) {}
}

/** Held while a silent sign-in refreshes a token, so only one runs at a time. */
object SignInLock {
    @JvmField
    val lock = Any()
}

object ContextHelper {
    /** Whether URLs stay out of the logs, as in the regions that ask for it. */
    @JvmStatic
    fun shouldHideUrl(context: Context): Boolean = context.shouldHideUrls()
}

/** Gives every activity the language the user chose in the app, before it shows. */
class LokaliseContextHelperCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = applyDefaultLocale()

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
