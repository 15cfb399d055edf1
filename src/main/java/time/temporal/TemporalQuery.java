/*
 * Strategy for pulling one value of type R out of a date-time accessor.
 */
package time.temporal;

public interface TemporalQuery<R> {

    R queryFrom(TemporalAccessor temporal);

}
