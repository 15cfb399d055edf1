// Replacement for material-calendarview's day (com.prolificinteractive.materialcalendarview), not
// the library itself: a calendar day held as a threetenbp LocalDate, written from this app's calls.
package com.prolificinteractive.materialcalendarview

import org.threeten.bp.LocalDate

class CalendarDay private constructor(val date: LocalDate) {

    fun isAfter(other: CalendarDay) = date.isAfter(other.date)

    override fun equals(other: Any?) = other is CalendarDay && other.date == date

    override fun hashCode() = date.hashCode()

    companion object {
        @JvmStatic
        fun from(date: LocalDate) = CalendarDay(date)

        @JvmStatic
        fun today() = CalendarDay(LocalDate.now())
    }
}
