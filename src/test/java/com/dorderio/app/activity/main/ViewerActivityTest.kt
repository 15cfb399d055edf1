package com.dorderio.app.activity.main

import android.content.Intent
import android.view.View
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.allFragments
import com.dorderio.app.fragments.create.ViewerOverview
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The viewer opens at the asked page; a page tapped in the overview is shown; Edit opens the design in the editor. */
@RunWith(AppTestRunner::class)
class ViewerActivityTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun theOverviewGoesToTheTappedPage() {
        val design = backend.design(backend.signIn(), "Party", pages = 3)
        val intent = Intent(RuntimeEnvironment.getApplication(), ViewerActivity::class.java).putExtra("argProject", design.toString()).putExtra("first_page", 2)
        val activity = Robolectric.buildActivity(ViewerActivity::class.java, intent).setup().get()
        assertEquals(1, activity.pageIndex)

        activity.findViewById<View>(R.id.bOverview)!!.performClick()
        val overview = waitFor("the overview") { allFragments(activity).filterIsInstance<ViewerOverview>().firstOrNull { it.items.size == 3 } }
        val list = overview.recyclerView.apply { measure(0, 0); layout(0, 0, 1080, 400) }
        waitFor("the pages shown") { list.findViewHolderForAdapterPosition(0) }.itemView.performClick()

        waitFor("the first page shown") { activity.pageIndex == 0 }
    }

    @Test
    fun editOpensTheDesignInTheEditor() {
        val design = backend.design(backend.signIn(), "Party", pages = 2)
        // The viewer as a project's View option opens it.
        val intent = Intent(RuntimeEnvironment.getApplication(), ViewerActivity::class.java).putExtra("argProject", design.toString()).putExtra("argRestrictions", "{}")
        val activity = Robolectric.buildActivity(ViewerActivity::class.java, intent).setup().get()

        activity.findViewById<View>(R.id.bEdit)!!.performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DesignEditorActivity::class.java.name, started?.component?.className)
        assertEquals(design.get("encoded_id").asString, JSONObject(started.getStringExtra("argProject")!!).getString("encoded_id"))
    }
}
