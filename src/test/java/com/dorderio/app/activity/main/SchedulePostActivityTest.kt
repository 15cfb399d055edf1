package com.dorderio.app.activity.main

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.obj
import backend.str
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.BottomTab
import com.dorderio.app.model.Cache
import com.dorderio.app.allFragments
import com.dorderio.app.clickTextInDialog
import com.dorderio.app.connect
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.laidOutRows
import com.dorderio.app.unlockScheduling
import com.dorderio.app.utilities.App
import com.dorderio.app.waitFor
import com.dorderio.app.widget.BoardPicker
import com.dorderio.core.util.DateSerialization
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** A design from the projects list is scheduled to two accounts, with its text, a time and a Pinterest board. */
@RunWith(AppTestRunner::class)
class SchedulePostActivityTest {
    @get:Rule
    val backend = Backend()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun schedulesADesignOfTheProjectsList() {
        val user = backend.signIn()
        backend.unlockScheduling(user)
        val design = backend.design(user, "Spring sale")
        val pins = backend.connect(user, App.PINTEREST, "annpins", "boards" to listOf(obj("id" to "b1", "name" to "Recipes"), obj("id" to "b2", "name" to "Sales")))
        val profile = backend.connect(user, App.LINKEDIN, "Ann Lee")

        // Home, its Projects tab, and the design's options there: "Schedule post".
        val list = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the home screen's formats") { Cache.isLoaded }
        list.findViewById<AHBottomNavigation>(R.id.bottomNavigation).currentItem = BottomTab.PROJECTS.index
        val projects = waitFor("the projects") { allFragments(list).filterIsInstance<UserProjects>().firstOrNull { it.items.isNotEmpty() } }
        laidOutRows(projects.recyclerView as RecyclerView).first { it.findViewById<View>(R.id.ivProjectMore) != null }.findViewById<View>(R.id.ivProjectMore).performClick()
        waitFor("the project's options") { clickTextInDialog("Schedule post") }
        val started = waitFor("the scheduler") { shadowOf(list).nextStartedActivityForResult }
        assertEquals(SchedulePostActivity::class.java.name, started.intent.component!!.className)
        val scheduler = Robolectric.buildActivity(SchedulePostActivity::class.java, started.intent).setup().get()

        // The accounts: the add tile opens the picker of the connected ones.
        laidOutRows(scheduler.findViewById(R.id.rv)).last().performClick()
        val pick = shadowOf(scheduler).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(SocialTargetPickerActivity::class.java, pick.intent).setup().get()
        laidOutRows(picker.findViewById(R.id.rv)).forEach { it.performClick() }
        picker.finish()
        shadowOf(scheduler).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        // The Pinterest board.
        scheduler.findViewById<EditText>(R.id.etBoard).dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val boards = waitFor("the boards") { allFragments(scheduler).filterIsInstance<BoardPicker>().firstOrNull()?.takeIf { it.items.size == 2 } }
        laidOutRows(boards.recyclerView as RecyclerView).first { it.findViewById<TextView>(R.id.tvName)?.text == "Sales" }.performClick()

        // A time tomorrow at 10:30.
        val time = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0) }
        scheduler.findViewById<View>(R.id.bAdd).performClick()
        val date = waitFor("the date picker") { ShadowDialog.getLatestDialog() as? DatePickerDialog }
        date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH))
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val hour = waitFor("the time picker") { ShadowDialog.getLatestDialog() as? TimePickerDialog }
        hour.updateTime(10, 30)
        hour.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        scheduler.findViewById<EditText>(R.id.etText).setText("20% off all week")
        scheduler.findViewById<EditText>(R.id.etCaption).setText("Our spring sale")
        scheduler.findViewById<View>(R.id.bSubmit).performClick()

        waitFor("the post scheduled") { scheduler.isFinishing }
        val posts = backend.store.posts.rows.values.sortedBy { it.str("social_network_type") }
        assertEquals(listOf("linkedin" to profile.id, "pinterest" to pins.id), posts.map { it.str("social_network_type") to it.str("social_network_id") })
        posts.forEach {
            assertEquals(design.str("encoded_id"), it.str("project_id"))
            assertEquals(DateSerialization.dateFormat.format(time.time), it.str("schedule_time"))
            assertEquals("20% off all week", it.getAsJsonObject("additional_data").str("text"))
            assertEquals("Our spring sale", it.getAsJsonObject("additional_data").str("caption"))
        }
        assertEquals("b2" to "Sales", posts[1].getAsJsonObject("additional_data").let { it.str("board_id") to it.str("board_name") })
    }
}
