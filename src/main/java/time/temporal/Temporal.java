/*
 * Readable date-time that can also be moved by unit amounts, set per field, adjusted, or measured
 * against another temporal.
 */
package time.temporal;

public interface Temporal extends TemporalAccessor {

    long until(Temporal endExclusive, TemporalUnit unit);

    Temporal withField(TemporalField field, long newValue);

    Temporal minus(long amountToSubtract, TemporalUnit unit);

    Temporal withAdjuster(TemporalAdjuster adjuster);

    Temporal plus(long amountToAdd, TemporalUnit unit);

}
