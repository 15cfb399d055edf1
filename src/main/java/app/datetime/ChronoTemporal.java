package app.datetime;

import time.temporal.TemporalAccessor;
import time.temporal.TemporalAdjuster;

/**
 * Combines TemporalAccessor and TemporalAdjuster.
 */
public interface ChronoTemporal extends TemporalAccessor, TemporalAdjuster
{

}
