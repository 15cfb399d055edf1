package com.dorderio.app.activity

import android.widget.TextView
import backend.obj
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.allFragments
import com.dorderio.app.fragments.tour.MoreAppsTour
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The publisher's other apps that the backend lists are shown, a page each. */
@RunWith(AppTestRunner::class)
class MoreAppsActivityTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun listsTheOtherApps() {
        synchronized(backend.store) {
            listOf("Flyer Maker" to "example.flyers", "Card Maker" to "example.cards").forEach { (name, pkg) ->
                backend.store.apps.add(obj("package_name" to pkg, "name" to mapOf("en_US" to name, "en" to name), "title" to mapOf("en_US" to "Try $name", "en" to "Try $name")))
            }
        }
        val activity = Robolectric.buildActivity(MoreAppsActivity::class.java).setup().get()
        val pages = waitFor("the app pages") { allFragments(activity).filterIsInstance<MoreAppsTour>().filter { it.view != null }.takeIf { it.size == 2 } }

        assertEquals(listOf("Flyer Maker", "Card Maker"), pages.map { it.view!!.findViewById<TextView>(R.id.tvAppName).text.toString() })
        assertEquals(listOf("example.flyers", "example.cards"), activity.items.map { it.packageName })
        assert(pages.first().view!!.isShown)
    }
}
