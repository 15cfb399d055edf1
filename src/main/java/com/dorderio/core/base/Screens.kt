package com.dorderio.core.base

import app.core.FragmentHost
import app.display.ScreenProvider
import app.display.Titled
import com.dorderio.core.fragment.ScreenFragment
import java.lang.ref.WeakReference
import java.util.Locale

/** Something presented to the user over the current screen, such as a limited offer. */
typealias Offer = FragmentHost

/** A screen of the app (the Screen enum). */
typealias ScreenType = ScreenProvider

/** A screen shown as a page of a pager. */
interface PageScreen : ScreenProvider

/** A screen that presents an offer, reported in analytics with the reason it was shown. */
interface TrackedScreen {
    /** Whether the user may close the screen without answering. */
    val isDismissible: Boolean

    /** Why the offer is shown, e.g. the campaign or trigger name. */
    var offerReason: String
}

/** A weak reference to the screen that owns a dialog or option list. */
class ScreenRef(screen: ScreenFragment?) {
    private val ref = WeakReference(screen)

    /** The screen, null once it has been collected. */
    val screen: ScreenFragment?
        get() = ref.get()

    /** Whether the screen still exists and is attached to its activity. */
    val isAlive: Boolean
        get() = screen?.let { it.isAdded && !it.isDetached && !it.isRemoving } == true
}

/** Keys of screens, for cache and preference keys. */
object ScreenKeys {
    /** The lower-case name of [screen] ("PROJECT_FOLDERS" -> "project_folders"). */
    @JvmStatic
    fun key(screen: Titled): String = screen.name.lowercase(Locale.US)
}

/** Names of screens as users and analytics see them. */
object ScreenNames {
    /** The name of [screen] in title case ("PROJECT_FOLDERS" -> "Project Folders"). */
    @JvmStatic
    fun toDisplayName(screen: Titled): String = Titled.TitledHelper.toDisplayName(screen)
}
