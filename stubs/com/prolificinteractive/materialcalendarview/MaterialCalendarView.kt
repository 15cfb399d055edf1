// Replacement for material-calendarview's view (com.prolificinteractive.materialcalendarview), not
// the library itself, written from this app's calls: a header with the month's name between
// previous and next arrows, the week days, and the days of one month (or one week) as a grid of
// cells; a tap selects a day and tells the listener; decorators dress the days they choose.
package com.prolificinteractive.materialcalendarview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.dorderio.invitations.R
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle
import org.threeten.bp.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.min

class MaterialCalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    var calendarMode = CalendarMode.MONTHS
        private set
    private var firstDayOfWeek = DayOfWeek.SUNDAY
    private var minimumDate: CalendarDay? = null
    private var maximumDate: CalendarDay? = null

    /** A day of the page shown: its month in month mode, its week in week mode. */
    private var currentDate = LocalDate.now()
    private var selection: CalendarDay? = null
    private val decorators = ArrayList<DayViewDecorator>()
    private var listener: OnDateSelectedListener? = null

    private val density = resources.displayMetrics.density
    private val accentColor = TypedValue().let {
        if (context.theme.resolveAttribute(android.R.attr.colorAccent, it, true)) it.data else Color.rgb(0, 150, 136)
    }
    private val previous = arrowButton("\u2039", "Previous")
    private val title = TextView(context).apply {
        id = R.id.month_name
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        isClickable = true
    }
    private val next = arrowButton("\u203A", "Next")
    private val weekDays = LinearLayout(context)
    private val rows = List(6) { LinearLayout(context) }
    private val cells = rows.map { row -> List(7) { DayView(context).also { row.addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) } } }

    init {
        orientation = VERTICAL
        addView(LinearLayout(context).apply {
            id = R.id.header
            gravity = Gravity.CENTER_VERTICAL
            addView(previous, LayoutParams((48 * density).toInt(), (48 * density).toInt()))
            addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(next, LayoutParams((48 * density).toInt(), (48 * density).toInt()))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        repeat(7) {
            weekDays.addView(TextView(context).apply {
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                alpha = 0.6f
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        addView(weekDays, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        rows.forEach { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }
        previous.setOnClickListener { if (it.isEnabled) page(-1) }
        next.setOnClickListener { if (it.isEnabled) page(1) }
        cells.flatten().forEach { cell ->
            cell.setOnClickListener {
                if (!cell.isEnabled) return@setOnClickListener
                val day = CalendarDay.from(cell.tag as LocalDate)
                selection = day
                update()
                listener?.onDateSelected(this, day, true)
            }
        }
        update()
    }

    val selectedDate: CalendarDay? get() = selection

    val selectedDates: List<CalendarDay> get() = listOfNotNull(selection)

    fun setSelectedDate(date: LocalDate?) = setSelectedDate(date?.let { CalendarDay.from(it) })

    /** Selects the day without telling the listener, as only taps do. */
    fun setSelectedDate(day: CalendarDay?) {
        selection = day
        update()
    }

    fun clearSelection() = setSelectedDate(null as CalendarDay?)

    /** Shows the page that holds the date. */
    fun setCurrentDate(date: LocalDate) {
        currentDate = date
        update()
    }

    fun setOnDateChangedListener(listener: OnDateSelectedListener?) {
        this.listener = listener
    }

    fun addDecorator(decorator: DayViewDecorator) {
        decorators += decorator
        update()
    }

    fun addDecorators(decorators: Collection<DayViewDecorator>) {
        this.decorators += decorators
        update()
    }

    fun removeDecorators() {
        decorators.clear()
        update()
    }

    fun state() = State(calendarMode, firstDayOfWeek, minimumDate, maximumDate)

    inner class State(
        val calendarMode: CalendarMode,
        val firstDayOfWeek: DayOfWeek,
        val minimumDate: CalendarDay?,
        val maximumDate: CalendarDay?
    ) {
        fun edit() = StateBuilder(this)
    }

    inner class StateBuilder(state: State) {
        private var calendarMode = state.calendarMode
        private var firstDayOfWeek = state.firstDayOfWeek
        private var minimumDate = state.minimumDate
        private var maximumDate = state.maximumDate

        fun setCalendarDisplayMode(mode: CalendarMode) = apply { calendarMode = mode }

        fun setFirstDayOfWeek(day: DayOfWeek) = apply { firstDayOfWeek = day }

        fun setMinimumDate(day: CalendarDay?) = apply { minimumDate = day }

        fun setMaximumDate(day: CalendarDay?) = apply { maximumDate = day }

        fun commit() {
            // Going to weeks shows the selected day's week when it is on the month shown.
            val selected = selection?.date
            if (calendarMode == CalendarMode.WEEKS && this@MaterialCalendarView.calendarMode == CalendarMode.MONTHS &&
                selected != null && selected.withDayOfMonth(1) == currentDate.withDayOfMonth(1)
            )
                currentDate = selected
            this@MaterialCalendarView.calendarMode = calendarMode
            this@MaterialCalendarView.firstDayOfWeek = firstDayOfWeek
            this@MaterialCalendarView.minimumDate = minimumDate
            this@MaterialCalendarView.maximumDate = maximumDate
            minimumDate?.date?.takeIf { currentDate.isBefore(it) }?.let { currentDate = it }
            maximumDate?.date?.takeIf { currentDate.isAfter(it) }?.let { currentDate = it }
            update()
        }
    }

    private fun arrowButton(arrow: String, description: String) = TextView(context).apply {
        text = arrow
        contentDescription = description
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        isClickable = true
    }

    /** The first and last day of the page shown. */
    private fun pageRange(): Pair<LocalDate, LocalDate> = if (calendarMode == CalendarMode.MONTHS)
        currentDate.withDayOfMonth(1) to currentDate.withDayOfMonth(currentDate.lengthOfMonth())
    else
        currentDate.with(TemporalAdjusters.previousOrSame(firstDayOfWeek)).let { it to it.plusDays(6) }

    private fun page(by: Long) {
        currentDate = if (calendarMode == CalendarMode.MONTHS) currentDate.withDayOfMonth(1).plusMonths(by) else currentDate.plusWeeks(by)
        update()
    }

    private fun isInRange(date: LocalDate) =
        minimumDate?.date?.isAfter(date) != true && maximumDate?.date?.isBefore(date) != true

    private fun update() {
        val (first, last) = pageRange()
        title.text = (if (calendarMode == CalendarMode.MONTHS) first else currentDate)
            .format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()))
        previous.isEnabled = minimumDate?.date?.isBefore(first) != false
        next.isEnabled = maximumDate?.date?.isAfter(last) != false
        previous.alpha = if (previous.isEnabled) 1f else 0.3f
        next.alpha = if (next.isEnabled) 1f else 0.3f

        for (i in 0 until 7)
            (weekDays.getChildAt(i) as TextView).text =
                firstDayOfWeek.plus(i.toLong()).getDisplayName(TextStyle.SHORT, Locale.getDefault())

        val gridStart = first.with(TemporalAdjusters.previousOrSame(firstDayOfWeek))
        rows.forEachIndexed { r, row ->
            row.visibility = if (!gridStart.plusWeeks(r.toLong()).isAfter(last)) VISIBLE else GONE
            cells[r].forEachIndexed { c, cell ->
                val date = gridStart.plusDays(r * 7L + c)
                cell.bind(date, !date.isBefore(first) && !date.isAfter(last))
            }
        }
    }

    @SuppressLint("AppCompatCustomView")
    private inner class DayView(context: Context) : TextView(context) {
        private var backgrounds: List<Drawable> = emptyList()

        init {
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            minHeight = (44 * density).toInt()
        }

        fun bind(date: LocalDate, onPage: Boolean) {
            tag = date
            visibility = if (onPage) VISIBLE else INVISIBLE
            val day = CalendarDay.from(date)
            val facade = DayViewFacade()
            decorators.forEach { if (it.shouldDecorate(day)) it.decorate(facade) }
            text = SpannableString(date.dayOfMonth.toString()).apply {
                facade.spans.forEach { setSpan(it, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
            }
            isEnabled = onPage && isInRange(date) && !facade.daysDisabled
            isClickable = isEnabled
            alpha = if (isEnabled) 1f else 0.35f
            val selected = day == selection
            // A drawable given to several days is copied, so each day draws its own at its place.
            backgrounds = listOfNotNull(
                facade.background?.let { it.constantState?.newDrawable(resources)?.mutate() ?: it },
                if (selected) GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(accentColor) } else null
            )
            if (selected) setTextColor(Color.WHITE) else setTextColor(title.textColors)
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            // The day's backgrounds are drawn as a centred square, so circles stay round.
            val side = min(width, height) - (4 * density).toInt()
            backgrounds.forEach {
                it.setBounds((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2)
                it.draw(canvas)
            }
            super.onDraw(canvas)
        }
    }
}
