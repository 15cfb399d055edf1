/*
 * Default TemporalAccessor behaviour for subclasses. get() reads getLong and checks the value
 * against range(). range() uses the field's own range for supported ChronoFields, throws for
 * unsupported ones, and lets other fields refine the range against this object. query() answers
 * null for zone id, chronology and precision and passes every other query to the query itself.
 */
package chrono;

import app.callbacks2.Analytics;

import org.threeten.bp.temporal.ChronoField;
import org.threeten.bp.temporal.UnsupportedTemporalTypeException;
import org.threeten.bp.temporal.ValueRange;

import time.temporal.TemporalAccessor;
import time.temporal.TemporalField;
import time.temporal.TemporalQueries;
import time.temporal.TemporalQuery;

public abstract class AbstractTemporalAccessor implements TemporalAccessor {

	@Override
	public int get(TemporalField field) {
        // checkValidIntValue throws when the long is outside the range or does not fit an int.
        return range(field).checkValidIntValue(getLong(field), field);
	}

	@Override
	public ValueRange range(TemporalField field) {
        if (field instanceof ChronoField) {
            if (isSupported(field)) {
                return field.range();
            }
            throw new UnsupportedTemporalTypeException(Analytics.concat("Unsupported field: ", field));
        }
        return field.rangeRefinedBy(this);
    }

    @Override
    public <R> R query(TemporalQuery<R> query) {
        if (query == TemporalQueries.ZONE_ID ||
        		query == TemporalQueries.CHRONOLOGY ||
                query == TemporalQueries.PRECISION) {
            return null;
        }
        return query.queryFrom(this);
    }
}
