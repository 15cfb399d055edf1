// Replacement for material-calendarview's decorator (com.prolificinteractive.materialcalendarview),
// not the library itself: MaterialCalendarView asks it of each day shown and lets it dress the
// days it chooses through a DayViewFacade.
package com.prolificinteractive.materialcalendarview

interface DayViewDecorator {
    fun shouldDecorate(day: CalendarDay): Boolean

    fun decorate(view: DayViewFacade)
}
