package app.util

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import org.threeten.bp.DayOfWeek

/** The digits of a hexadecimal number, by value. */
val HEX_DIGITS = "0123456789abcdef".toCharArray()

/** Names a day of the week, as the calendars show it. */
interface WeekDayFormatter {
    fun format(dayOfWeek: DayOfWeek): CharSequence
}

/** Something that labels the values of a scale. */
interface LabelFormatter

object Holder {
    /** State shared by everything that holds this instance. */
    class SharedState
}

/** Resumes [delegate] while running in [context]. */
class ContextContinuation<T>(private val delegate: Continuation<T>, override val context: CoroutineContext) : Continuation<T> {
    override fun resumeWith(result: Result<T>) = delegate.resumeWith(result)
}
