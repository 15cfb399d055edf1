// Replacement for material-calendarview's display mode (com.prolificinteractive.materialcalendarview),
// not the library itself: a page shows a whole month or one week.
package com.prolificinteractive.materialcalendarview

enum class CalendarMode {
    MONTHS,
    WEEKS
}
