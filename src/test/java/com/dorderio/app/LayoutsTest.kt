package com.dorderio.app

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.dorderio.invitations.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.xmlpull.v1.XmlPullParser
import java.io.File

/** Each layout of the app (its own res/layout*, not the libraries') inflates in an activity with the manifest's app theme. */
@RunWith(AppTestRunner::class)
class LayoutsTest {

    @Test
    fun everyLayoutInflatesWithTheAppTheme() {
        val own = File("src/main/res").listFiles { dir -> dir.name.startsWith("layout") }!!
            .flatMap { dir -> dir.list()!!.map { it.substringBefore('.') } }.toSet()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        val inflater = LayoutInflater.from(activity)
        val layouts = R.layout::class.java.fields.filter { it.name in own }.sortedBy { it.name }
        val failures = layouts.mapNotNull { field ->
            val id = field.getInt(null)
            try {
                val parser = activity.resources.getLayout(id)
                while (parser.next() != XmlPullParser.START_TAG) Unit
                inflater.inflate(id, FrameLayout(activity), parser.name == "merge")
                null
            } catch (e: Throwable) {
                "${field.name}: ${generateSequence(e) { it.cause }.joinToString(" <- ")}"
            }
        }
        assertTrue("layouts of src/main/res missing from R.layout", own.isNotEmpty() && layouts.size == own.size)
        assertTrue("${failures.size} layouts do not inflate:\n" + failures.joinToString("\n"), failures.isEmpty())
    }
}
