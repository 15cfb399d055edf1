/*
 * Shows a list of scheduled send times as a recycler list, where each future entry can be deleted
 * or re-picked through a date-time dialog. Two lists are kept: `times` holds every entry, and the
 * adapter's `items` holds what is on screen, which `itemsCopy` fills with the entries still after
 * now. New and edited values pass through `adjustToAllowedRange`, which keeps entries at least two
 * hours apart and within two months of now. Each accepted add, edit or delete is posted as an
 * `Event` carrying the entry's index in `times`. `times` is saved to and restored from the bundle
 * as formatted strings under "TIMES".
 */
package com.dorderio.app.widget

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import app.core.getPostCount
import app.core.isActive
import app.core.toolbarActivity
import app.display.ResourceHelper
import app.display.ScreenProvider
import app.model.ScheduledPost
import app.picker.ClickDispatcher
import com.dorderio.core.util.withArgs
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.isDebugBuild
import com.dorderio.app.utilities.test.scheduler
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.threeten.bp.LocalDate

class ScheduledTimes : RecyclerListFragment2<Calendar>(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    override val screen: ScreenProvider = Screen.SCHEDULED_TIMES
    override val hasHeader get() = false
    override fun getLayoutRes(position: Int) = R.layout.item_scheduled_time

    /**
     * Holds every entry in ascending order, including past ones. `onTimeSet` inserts at the first
     * later element so the order holds, and `adjustToAllowedRange` relies on that order when it
     * looks up neighbours.
     */
    @JvmField val times = ArrayList<Calendar>()

    @JvmField var selectedDate: LocalDate? = null
    private var postCount = 1

    /**
     * A value of -1 or less means the picker is adding a new time. Otherwise it is the adapter
     * position of the entry being edited.
     */
    @JvmField var editIndex = -1
    /**
     * When editing, this is the same `Calendar` object that sits in `items` and `times`, so the
     * pickers change the entry in place.
     */
    @JvmField var editingTime: Calendar? = null

    /**
     * The list is built from memory, so it never reports loading and `markLoaded` has nothing to
     * do.
     */
    override val isLoading get() = false
    override fun markLoaded() {}

    override fun setCachedItems(items: Collection<Calendar>?) {
        super.setCachedItems(items)
        updateAddButtonVisibility()
    }

    /**
     * Runs the base view setup, registers the recycler view and add button with `scheduler`, and
     * wires the add button to a `ClickDispatcher`.
     */
    override fun restoreInstanceState(state: Bundle?) {
        super.onViewCreated(state)
        if (shown)
            super.setupScrollListener()
        scheduler.timeList.set(recyclerView)
        scheduler.button.addDayAndHour.set(requireView().findViewById<RelativeLayout>(R.id.bAdd))
        requireView().findViewById<RelativeLayout>(R.id.bAdd).setOnClickListener(ClickDispatcher(this, 4))
    }

    override fun add(i: Int, item: Calendar) {
        super.add(i, item)
        if (isActive()) {
            updateAddButtonVisibility()
            recyclerView.requestLayout()
        }
    }

    override fun remove(position: Int): Calendar? {
        return super.remove(position)?.also {
            if (isActive()) {
                updateAddButtonVisibility()
                recyclerView.requestLayout()
            }
        }
    }

    private fun updateAddButtonVisibility() {
        // Caps the list at 20 visible entries. When the twentieth is added the button is hidden,
        // and it shows again after a removal.
        view?.findViewById<RelativeLayout?>(R.id.bAdd)?.visibility = if (items.size >= 20) View.GONE else View.VISIBLE
    }

    /**
     * Gives only the entries that `isAfterRounded` reports as after the current moment. Past
     * entries stay in `times` but are left out of this copy.
     */
    override val itemsCopy get() = ArrayList<Calendar>().apply {
        val now = Calendar.getInstance()
        times.forEach {
            if (ScheduledPost.companion.isAfterRounded(it.time, now))
                add(it)
        }
    }

    override fun createDefaultViewHolder(view: View, viewType: Int) = ViewHolder(view)

    inner class ViewHolder(v: View) : RecyclerListFragment2<Calendar>.BaseItemHolder(v, true) {
        val label = v.findViewById<TextView>(R.id.tvLabel)
        val time = v.findViewById<TextView>(R.id.tvTime)
        val delete = v.findViewById<View>(R.id.bDelete).apply {
            scheduler.cell.delete.set(this)

            // Removes the entry from the adapter first, then reads its index in `times` for the
            // event before dropping it from `times`. Reversing these steps would post -1 as the
            // index.
            setOnPositionClickListener(this) { position ->
                remove(position)?.let {
                    Event("cmdScheduledTimeRemoved", number = times.indexOf(it), data = it).post(0L)
                    times.remove(it)
                }
            }
        }

        override fun bindItem(position: Int, item: Calendar) {
            label.text = ResourceHelper.getQuantityStringWithArgs(R.plurals.p_your_posts_will_be_sent_on, postCount)

            time.text = ScheduledPost.companion.formatTimeRange(item.time, true)

            // Past times can no longer be removed
            delete.visibility = if (item.after(Calendar.getInstance())) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {
        // Returns with no effect unless a `Calendar` was chosen beforehand.
        val newTime = editingTime ?: return
        val previousTime = newTime.timeInMillis

        newTime.set(Calendar.HOUR_OF_DAY, hour)
        newTime.set(Calendar.MINUTE, minute)

        // When the range check fails, the whole previous value is restored, date included, so a
        // rejected pick leaves the entry as it was.
        if (!adjustToAllowedRange(newTime, true)) {
            newTime.timeInMillis = previousTime
            return
        }

        // Adds in sorted position to both lists, each searched separately. For example, with
        // `times` = [09:00, 15:00], a new 12:00 gets index 1 and the event carries 1.
        if (editIndex <= -1) {
            var i = items.indexOfFirst { it.after(newTime) }.takeIf { it > -1 } ?: items.size
            add(i, newTime)

            i = times.indexOfFirst { it.after(newTime) }.takeIf { it > -1 } ?: times.size
            times.add(i, newTime)

            Event("cmdScheduledTimeAdded", number = i, data = newTime).post(0L)
        } else {
            // The edited object has already changed in place, so it only needs to be scrolled into
            // view and reported.
            scrollTo(editIndex)

            Event("cmdScheduledTimeEdited", number = times.indexOf(newTime), data = newTime).post(0L)
        }
    }

    /**
     * @return `false` if the time had to be adjusted
     */
    private fun adjustToAllowedRange(newTime: Calendar, showMessage: Boolean): Boolean {
        // On success the value is left rounded, and on failure it is reset to this rounded value,
        // not to the caller's input.
        ScheduledPost.roundDownToTenMinutes(newTime)
        val originalTime = newTime.timeInMillis

        val minimumTime = Calendar.getInstance()
        val maximumTime = Calendar.getInstance()

        var hasBeforeBounds = false

        // The floor is two hours after the nearest earlier entry, or about 20 minutes from now if
        // there is none (debug builds skip the 20 minutes). For example, with an entry at 14:00,
        // picking 15:30 gives a floor of 16:00, so the check fails and the message asks for 120
        // minutes.
        times.lastOrNull { it.before(newTime) }?.let {
            minimumTime.timeInMillis = it.timeInMillis
            minimumTime.add(Calendar.HOUR_OF_DAY, 2)
            ScheduledPost.roundDownToTenMinutes(minimumTime)

            hasBeforeBounds = true
        } ?: minimumTime.let {
            if (!isDebugBuild())
                it.add(Calendar.MINUTE, 20)
            ScheduledPost.roundUpToTenMinutes(it)
        }

        var hasAfterBounds = false

        // The ceiling is two hours before the nearest later entry, or two months from now if there
        // is none. `before` and `after` are strict, so the entry being edited is never its own
        // neighbour.
        times.firstOrNull { it.after(newTime) }?.let {
            maximumTime.timeInMillis = it.timeInMillis
            maximumTime.add(Calendar.HOUR_OF_DAY, -2)
            ScheduledPost.roundUpToTenMinutes(maximumTime)

            hasAfterBounds = true
        } ?: maximumTime.let {
            it.add(Calendar.MONTH, 2)
            ScheduledPost.roundDownToTenMinutes(it)
        }

        var failed = false

        // Only the hour and minute are copied from the bound, and the result is then thrown away
        // at `failed`. The message is the only thing the user sees.
        if (newTime.before(minimumTime)) {
            newTime[Calendar.HOUR_OF_DAY] = minimumTime[Calendar.HOUR_OF_DAY]
            newTime[Calendar.MINUTE] = minimumTime[Calendar.MINUTE]
            ScheduledPost.roundUpToTenMinutes(newTime)

            if (showMessage)
                 showFragmentToast(ResourceHelper.getQuantityStringWithArgs(R.plurals.p_please_select_a_time_at_least_d_minutes_from_now, if (hasBeforeBounds) TimeUnit.HOURS.toMinutes(2).toInt() else 20))

            failed = true
        }

        // A time equal to the ceiling also fails, because the test is "not before".
        if (!newTime.before(maximumTime)) {
            newTime[Calendar.HOUR_OF_DAY] = maximumTime[Calendar.HOUR_OF_DAY]
            newTime[Calendar.MINUTE] = maximumTime[Calendar.MINUTE]

            if (showMessage) {
                if (hasAfterBounds)
                    showFragmentToast(ResourceHelper.getQuantityStringWithArgs(R.plurals.p_please_select_a_time_at_least_d_minutes_from_now, TimeUnit.HOURS.toMinutes(2).toInt()))
                else
                    showFragmentToast(ResourceHelper.getStringWithArgs(R.string.cannot_schedule_more_than_d_months_in_the_future, 2))
            }

            failed = true
        }

        if (failed) {
            newTime.timeInMillis = originalTime
            return false
        }

        return true
    }

    override fun setViewMargin(view: View, position: Int) {
        // Opens the picker only for future entries. A past entry is still stored in `editingTime`,
        // but `editIndex` keeps its previous value.
        editingTime = items[position]

        if (editingTime!!.after(Calendar.getInstance())) {
            editIndex = position
            toolbarActivity?.showDialog(DialogScreen.DATE_TIME_PICKER.create().withArgs(
                "argDateTime" to editingTime!!.timeInMillis,
                "argMinDateTime" to System.currentTimeMillis(),
                "argMaxDateTime" to Calendar.getInstance().apply { add(Calendar.MONTH, 2) }.timeInMillis
            ))
        }
    }

    override val layoutRes = R.layout.fragment_scheduled_times

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        postCount = getPostCount()
        selectedDate = arguments?.getSerializable("DATE") as? LocalDate

        // A saved state takes priority over the fragment arguments. Each string is parsed back
        // with the same format that `onSaveInstanceState` writes.
        val state = savedInstanceState ?: arguments
        state?.getStringArray("TIMES")?.forEach {
            times += Calendar.getInstance().apply { time = DateSerialization.dateFormat.parse(it)!! }
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
        editingTime?.let { newTime ->
            newTime.set(year, month, day)
            if (adjustToAllowedRange(newTime, false) && editIndex > -1)
                scrollTo(editIndex)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores all of `times`, past entries included, so that `onCreate` can rebuild the full
        // list.
        outState.putStringArray("TIMES", times.map {
            DateSerialization.dateFormat.format(it.time)
        }.toTypedArray())
    }

    companion object {
        const val requestCode = 0
    }
}
