package com.dorderio.app.activity.main

import android.os.SystemClock
import android.view.MotionEvent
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
import com.dorderio.core.fragment.RecyclerListFragment
import backend.str
import org.json.JSONObject
import org.junit.Assert.assertEquals
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.invitations.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.fetchConfig
import org.robolectric.Shadows.shadowOf

/** F4, F5: a print of a design of two pages ordered from its options on the projects tab. */
@RunWith(AppTestRunner::class)
class OrderPrintActivityTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun ordersAPrint() {
        backend.design(backend.signIn(), "Party", pages = 2)
        // The app's settings, which nothing fetches at the start yet (as in StockSearchTest).
        RuntimeEnvironment.getApplication().fetchConfig { }
        waitFor("the settings") { Dorderio.config != null }
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(BottomTab.PROJECTS.index).performClick()
        val projects = waitFor("the designs listed") { allFragments(home).filterIsInstance<UserProjects>().firstOrNull { it.items.isNotEmpty() } }
        laidOutRows(projects.recyclerView).firstNotNullOf { it.findViewById<View>(R.id.ivProjectMore) }.performClick()
        val options = waitFor("the options") { allFragments(home).filterIsInstance<OptionsDialogFragment<*>>().firstOrNull { it.isResumed } }
        laidOutRows(options.recyclerView).first { it.findViewById<TextView>(R.id.tvTitle).text.toString() == "Order print" }.performClick()
        val order = Robolectric.buildActivity(OrderPrintActivity::class.java, waitFor("the order screen") { shadowOf(home).nextStartedActivity }).setup().get()
        waitFor("the order made") { order.printOrder }

        pick(order, R.id.etCountry, "Germany", "DE") { it.findViewById<TextView>(R.id.etSearch)!!.text = "Germ"; settle() }
        pick(order, R.id.etPaperSize, "A5")
        pick(order, R.id.etPaperType, "Recycled")
        pick(order, R.id.etCoatingType, "Gloss")
        pick(order, R.id.etSideType, "Double Sided")
        val copies = order.findViewById<android.widget.EditText>(R.id.etCopies)
        // More copies than an A5 print takes are refused.
        copies.setText("800")
        order.findViewById<View>(R.id.bContinue).performClick()
        assertEquals("Please choose between 10 and 500", copies.error?.toString())
        copies.setText("50")
        order.findViewById<View>(R.id.bContinue).performClick()
        waitFor("the quote") { order.printOrder?.quote }
        assertEquals("50 copies", copies.text.toString())
        // 50 copies at 0.40, double sided (x1.5) and gloss (x1.2), and the cheapest shipping.
        assertEquals("40.50 EUR", order.findViewById<TextView>(R.id.tvPrice).text.toString())
        val stored = backend.store.printOrders.rows.values.single()
        assertEquals(listOf("de", "a5", "recycled", "gloss", "double_sided", "50"), listOf("country", "size", "paper_type", "coating_type", "side_type", "copies").map { stored.str(it) })

        order.findViewById<View>(R.id.bContinue).performClick()
        val editor = waitFor("the editor") { shadowOf(order).nextStartedActivity }
        assertEquals(listOf(0, 1), editor.getIntArrayExtra("argPrintPages")!!.toList())
        assertEquals(stored.str("id"), JSONObject(editor.getStringExtra("argPrintOrder")!!).getString("id"))
    }

    /** Taps the field [field] of [order] and picks [option] from the picker it opens (after [filter]); the field then shows [shown]. */
    private fun pick(order: OrderPrintActivity, field: Int, option: String, shown: String = option, filter: (View) -> Unit = {}) {
        val before = order.printOrder
        val shownBefore = allFragments(order)
        val now = SystemClock.uptimeMillis()
        order.findViewById<View>(field).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val picker = waitFor("the picker") { allFragments(order).filterIsInstance<RecyclerListFragment<*>>().firstOrNull { it.isResumed && it !in shownBefore } }
        filter(picker.requireView())
        val rows = laidOutRows(picker.recyclerView)
        rows.first { it.findViewById<TextView?>(R.id.tvName)?.text?.toString() == option }.performClick()
        waitFor("the order updated") { order.printOrder !== before }
        assertEquals(shown, order.findViewById<TextView>(field).text.toString())
    }
}
