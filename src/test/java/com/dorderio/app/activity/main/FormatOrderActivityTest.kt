package com.dorderio.app.activity.main

import android.widget.TextView
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.allFragments
import com.dorderio.app.fragments.create.Create
import com.dorderio.app.fragments.create.FormatOrder
import com.dorderio.app.laidOutRows
import com.dorderio.app.settle
import com.dorderio.app.utilities.getCustomFormats
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** C6: my formats, from the home screen's Create tab, where a named custom size is added. */
@RunWith(AppTestRunner::class)
class FormatOrderActivityTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun addsANamedCustomSizeToMyFormats() {
        backend.signIn()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the create tab") { allFragments(home).filterIsInstance<Create>().firstOrNull { it.isVisible } }
        shadowOf(home).clickMenuItem(R.id.myFormats)
        val activity = Robolectric.buildActivity(FormatOrderActivity::class.java, waitFor("my formats opened") { shadowOf(home).nextStartedActivity }).setup().get()
        val formats = waitFor("the formats listed") { allFragments(activity).filterIsInstance<FormatOrder>().firstOrNull { !it.isLoading && it.items.isNotEmpty() } }
        fun names() = laidOutRows(formats.recyclerView).mapNotNull { it.findViewById<TextView>(R.id.tvName)?.text?.toString() }
        assertEquals(listOf("Social media", "Print", "Invitations"), names())

        val units = activity.unitToggleGroup()
        units.check(units.getChildAt(0).id)
        activity.nameField().setText("Banner")
        activity.widthField().setText("1500")
        activity.heightField().setText("500")
        activity.createButton().performClick()
        settle()

        assertEquals(listOf("Banner" to "1500.0x500.0px"), getCustomFormats().map { it.name to "${it.width}x${it.height}${it.unit}" })
        assertEquals(listOf("Custom", "Banner (1500 × 500 px)", "Social media", "Print", "Invitations"), names())
    }
}
