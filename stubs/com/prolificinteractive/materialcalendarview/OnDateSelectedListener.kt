// Replacement for material-calendarview's selection listener (com.prolificinteractive.materialcalendarview),
// not the library itself: told when the user taps a day.
package com.prolificinteractive.materialcalendarview

fun interface OnDateSelectedListener {
    fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean)
}
