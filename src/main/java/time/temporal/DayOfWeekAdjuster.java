/*
 * Temporal adjuster that moves a date to a given day of the week, up to seven days forward or
 * backward depending on relative. The target is stored as its ISO number, Monday 1 to Sunday 7,
 * and compared with the date's DAY_OF_WEEK field.
 */
package time.temporal;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.temporal.ChronoField;
import org.threeten.bp.temporal.ChronoUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DayOfWeekAdjuster implements TemporalAdjuster {
    public final int relative;
    public final int dayOfWeek;

    public DayOfWeekAdjuster(int relative, DayOfWeek dow, DefaultConstructorMarker marker) {
        Intrinsics.checkNotNull(dow, "dayOfWeek");
        this.relative = relative;
        this.dayOfWeek = dow.getValue();
    }

    // Values below 2 keep a matching day; even values move backwards, odd ones forwards.
    @Override
    public Temporal adjustInto(Temporal temporal) {
        int calDow = temporal.get(ChronoField.DAY_OF_WEEK);
        int i = this.relative;
        // With relative 2 or more, a date already on the target day moves a full week.
        if (i < 2 && calDow == this.dayOfWeek) {
            return temporal;
        }
        if ((i & 1) == 0) {
            // e.g. Wednesday (3) to Monday (1): diff -2, back 2 days; Monday to Wednesday: diff 2,
            // back 5 days; the same day gives diff 0, back 7.
            int daysDiff = this.dayOfWeek - calDow;
            return temporal.minus(daysDiff >= 0 ? (long) (7 - daysDiff) : (long) (-daysDiff), ChronoUnit.DAYS);
        }
        // e.g. Wednesday to Monday: diff 2, forward 5 days; Monday to Wednesday: diff -2, forward
        // 2 days.
        int daysDiff2 = calDow - this.dayOfWeek;
        return temporal.plus(daysDiff2 >= 0 ? (long) (7 - daysDiff2) : (long) (-daysDiff2), ChronoUnit.DAYS);
    }
}
