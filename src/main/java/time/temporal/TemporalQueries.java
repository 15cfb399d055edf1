/*
 * Holds the standard queries that pull a zone, chronology, precision, offset, date or time out of
 * any TemporalAccessor. Some compute the answer from a field and return null when that field is
 * unsupported. Others pass themselves back to the accessor's query method, so each date-time type
 * answers for itself.
 */
package time.temporal;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.chrono.Chronology;
import org.threeten.bp.temporal.ChronoField;

public final class TemporalQueries {
    /**
     * ZONE_ID, CHRONOLOGY and PRECISION pass themselves to temporal.query, so the accessor
     * recognises the constant and returns its own value.
     */
    public static final TemporalQuery<ZoneId> ZONE_ID = new TemporalQuery() {
        @Override
        public ZoneId queryFrom(TemporalAccessor temporal) {
            return (ZoneId) temporal.query(this);
        }
    };
    public static final TemporalQuery<Chronology> CHRONOLOGY = new TemporalQuery() {
        @Override
        public Chronology queryFrom(TemporalAccessor temporal) {
            return (Chronology) temporal.query(this);
        }
    };
    public static final TemporalQuery<TemporalUnit> PRECISION = new TemporalQuery() {
        @Override
        public TemporalUnit queryFrom(TemporalAccessor temporal) {
            return (TemporalUnit) temporal.query(this);
        }
    };
    public static final TemporalQuery<ZoneId> ZONE = new TemporalQuery() {
        @Override
        public ZoneId queryFrom(TemporalAccessor temporal) {
            // Uses the zone id when present and otherwise falls back to the offset, which is
            // itself a ZoneId; the result is null when neither is available.
            ZoneId zone = (ZoneId) temporal.query(TemporalQueries.ZONE_ID);
            return zone != null ? zone : (ZoneId) temporal.query(TemporalQueries.OFFSET);
        }
    };
    public static final TemporalQuery<ZoneOffset> OFFSET = new TemporalQuery() {
        @Override
        public ZoneOffset queryFrom(TemporalAccessor time) {
            ChronoField chronoField = ChronoField.OFFSET_SECONDS;
            if (time.isSupported(chronoField)) {
                // e.g. 3600 seconds gives the offset +01:00.
                return ZoneOffset.ofTotalSeconds(time.get(chronoField));
            }
            return null;
        }
    };
    public static final TemporalQuery<LocalDate> LOCAL_DATE = new TemporalQuery() {
        @Override
        public LocalDate queryFrom(TemporalAccessor time) {
            ChronoField chronoField = ChronoField.EPOCH_DAY;
            if (time.isSupported(chronoField)) {
                // Epoch day 0 is 1970-01-01, and each step is one day.
                return LocalDate.ofEpochDay(time.getLong(chronoField));
            }
            return null;
        }
    };
    public static final TemporalQuery<LocalTime> LOCAL_TIME = new TemporalQuery() {
        @Override
        public LocalTime queryFrom(TemporalAccessor time) {
            ChronoField chronoField = ChronoField.NANO_OF_DAY;
            if (time.isSupported(chronoField)) {
                // Counts nanoseconds since midnight, e.g. 3,600,000,000,000 gives 01:00.
                return LocalTime.ofNanoOfDay(time.getLong(chronoField));
            }
            return null;
        }
    };
}
