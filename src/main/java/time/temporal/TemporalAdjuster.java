/*
 * Strategy that takes a temporal and returns an adjusted one.
 */
package time.temporal;

public interface TemporalAdjuster {

    Temporal adjustInto(Temporal temporal);
    
}
