// Replacement for material-calendarview's day facade (com.prolificinteractive.materialcalendarview),
// not the library itself: gathers what decorators give a day (background, text spans, disabled),
// which MaterialCalendarView then applies to the day's cell.
package com.prolificinteractive.materialcalendarview

import android.graphics.drawable.Drawable

class DayViewFacade internal constructor() {
    internal var background: Drawable? = null
    internal val spans = ArrayList<Any>()
    internal var daysDisabled = false

    fun setBackgroundDrawable(drawable: Drawable) {
        background = drawable
    }

    /** The span is set over the day's number, as a LineBackgroundSpan that draws dots under it. */
    fun addSpan(span: Any) {
        spans += span
    }

    fun setDaysDisabled(daysDisabled: Boolean) {
        this.daysDisabled = daysDisabled
    }
}
