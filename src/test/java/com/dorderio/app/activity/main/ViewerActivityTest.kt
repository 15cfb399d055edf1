package com.dorderio.app.activity.main

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import backend.LocalBackend
import com.dorderio.app.AppTestRunner
import com.dorderio.app.fragments.create.DesignsSession
import com.dorderio.app.fragments.create.ViewerOverview
import com.dorderio.invitations.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** C4: the viewer opens at the asked page; a page tapped in the overview is shown. */
@RunWith(AppTestRunner::class)
class ViewerActivityTest {
    private lateinit var backend: LocalBackend

    @Before
    fun start() { backend = DesignsSession.start() }

    @After
    fun stop() = backend.stop()

    @Test
    fun theOverviewGoesToTheTappedPage() {
        val design = DesignsSession.design(backend, DesignsSession.signIn(backend), "Party", pages = 3)
        val intent = Intent(RuntimeEnvironment.getApplication(), ViewerActivity::class.java).putExtra("argProject", design.toString()).putExtra("first_page", 2)
        val activity = Robolectric.buildActivity(ViewerActivity::class.java, intent).setup().get()
        assertEquals(1, activity.pageIndex)

        activity.findViewById<View>(R.id.bOverview)!!.performClick()
        val overview = DesignsSession.waitFor("the overview") { DesignsSession.fragments(activity).filterIsInstance<ViewerOverview>().firstOrNull { it.items.size == 3 } }
        val list = overview.recyclerView.apply { measure(0, 0); layout(0, 0, 1080, 400) }
        DesignsSession.waitFor("the pages shown") { list.findViewHolderForAdapterPosition(0) }.itemView.performClick()

        DesignsSession.waitFor("the first page shown") { activity.pageIndex == 0 }
    }
}
