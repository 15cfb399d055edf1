package com.dorderio.app.activity.main

import android.view.View
import android.widget.TextView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.allFragments
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.laidOutRows
import com.dorderio.app.settle
import com.dorderio.app.waitFor
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The download screen of a design, from its options on the projects tab, loads the standard sizes and shows its pages. */
@RunWith(AppTestRunner::class)
class ExportActivityLoadingTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun showsThePagesOnceTheSizesAreIn() {
        backend.design(backend.signIn(), "Party")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(BottomTab.PROJECTS.index).performClick()
        val projects = waitFor("the designs listed") { allFragments(home).filterIsInstance<UserProjects>().firstOrNull { it.items.isNotEmpty() } }
        laidOutRows(projects.recyclerView).mapNotNull { it.findViewById<View>(R.id.ivProjectMore) }.first().performClick()
        val options = waitFor("the options") { allFragments(home).filterIsInstance<OptionsDialogFragment<*>>().firstOrNull { it.isResumed } }
        laidOutRows(options.recyclerView).first { it.findViewById<TextView>(R.id.tvTitle).text.toString() == "Download" }.performClick()

        // Resumed but not drawn: drawn, the screen's options redraw every frame and the looper never idles
        val export = Robolectric.buildActivity(ExportActivity::class.java, waitFor("the download screen") { shadowOf(home).nextStartedActivity }).create().start().resume().get()
        waitFor("the sizes loaded") { !export.isLoading }
        assertEquals(1, laidOutRows(export.recyclerView).size)
    }
}
