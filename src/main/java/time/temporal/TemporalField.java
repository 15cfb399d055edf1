/*
 * A date-time field that reads its value from an accessor, sets it on a temporal, and reports its
 * valid range and whether it is date- or time-based.
 */
package time.temporal;

import org.threeten.bp.temporal.ValueRange;

public interface TemporalField {

    <R extends Temporal> R adjustInto(R temporal, long newValue);

    boolean isDateBased();

    boolean isSupportedBy(TemporalAccessor temporalAccessor);

    boolean isTimeBased();

    ValueRange range();

    ValueRange rangeRefinedBy(TemporalAccessor temporalAccessor);

    long getFrom(TemporalAccessor temporal);

}
