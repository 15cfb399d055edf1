package com.dorderio.app.fragments.create

import backend.long
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.allFragments
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.clickText
import com.dorderio.app.fragments.Templates
import com.dorderio.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The Create screen (PickTemplateActivity without a format) fetches the formats and lists the
 * templates of a format; picking one creates a design and opens the editor.
 */
@RunWith(AppTestRunner::class)
class CreateTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun pickingATemplateCreatesADesignAndOpensTheEditor() {
        val user = backend.signIn()
        val activity = Robolectric.buildActivity(PickTemplateActivity::class.java).setup().get()

        waitFor("the categories") { clickText(activity, "Invitations") }
        val templates = waitFor("templates listed") {
            allFragments(activity).filterIsInstance<Templates>().firstOrNull { it.isVisible && it.itemList.isNotEmpty() }
        }
        val list = templates.recyclerView
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val next = waitFor("the editor opened") { shadowOf(activity).nextStartedActivity }
        assertEquals(DesignEditorActivity::class.java.name, next.component!!.className)
        assertEquals(1, backend.store.designs.filter { it.long("created_by_id") == user.long("id") }.size)
    }
}
