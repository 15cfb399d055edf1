package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import backend.long
import backend.objects
import backend.str
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.clickText
import com.dorderio.app.allFragments
import com.dorderio.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** D8: changing a page's template puts the picked template's page in its place. */
@RunWith(AppTestRunner::class)
class TemplatesTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun changingTheTemplateReplacesThePage() {
        val design = backend.design(backend.signIn(), "Party", pages = 2)
        val intent = Intent(RuntimeEnvironment.getApplication(), PickTemplateActivity::class.java).putExtra("argProject", design.toString())
            .putExtra("argEditorCurrentPage", 1).putExtra("index", 1).putExtra("argPickTemplateFlowType", PickTemplateFlow.CHANGE_TEMPLATE)
        val activity = Robolectric.buildActivity(PickTemplateActivity::class.java, intent).setup().get()
        waitFor("the categories") { clickText(activity, "Invitations") }
        val templates = waitFor("templates listed") {
            allFragments(activity).filterIsInstance<Templates>().firstOrNull { it.isVisible && it.itemList.isNotEmpty() }
        }
        templates.recyclerView.apply { measure(0, 0); layout(0, 0, 1080, 1920) }.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        waitFor("the picker closed") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val pages = backend.store.designs[design.long("id")]!!.get("pages").objects()
        assertEquals(listOf("<svg/>", "Birthday party"), pages.map { if (it.str("content").contains("Birthday party")) "Birthday party" else it.str("content") })
    }
}
