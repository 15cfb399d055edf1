/*
 * Unit of time that can add amounts to a temporal and count whole units between two temporals.
 */
package time.temporal;

public interface TemporalUnit {

    <R extends Temporal> R addTo(R temporal, long amount);

    long between(Temporal temporal1Inclusive, Temporal temporal2Exclusive);

    boolean isDateBased();

}
