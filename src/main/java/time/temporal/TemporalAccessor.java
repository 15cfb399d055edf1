/*
 * Read-only access to a date-time: field values, their ranges, whether they are supported, and
 * general queries.
 */
package time.temporal;

import org.threeten.bp.temporal.ValueRange;

public interface TemporalAccessor {

    <R> R query(TemporalQuery<R> query);

    ValueRange range(TemporalField field);

    boolean isSupported(TemporalField field);

    int get(TemporalField field);

    long getLong(TemporalField field);

}
