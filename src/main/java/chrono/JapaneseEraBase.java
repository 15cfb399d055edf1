/*
 * Temporal behaviour for an era value. ERA is the only supported ChronoField, and its value is
 * read by casting this to JapaneseEra, so the concrete object must be one. Fields other than
 * ChronoFields decide support and value themselves. query() reports ERAS as the precision and null
 * for chronology, zone, offset, date and time, and adjustInto writes this era's value into another
 * temporal.
 */
package chrono;

import app.callbacks2.Analytics;

import org.threeten.bp.chrono.JapaneseEra;
import org.threeten.bp.temporal.ChronoField;
import org.threeten.bp.temporal.ChronoUnit;
import org.threeten.bp.temporal.UnsupportedTemporalTypeException;

import app.datetime.ChronoTemporal;

import time.temporal.Temporal;
import time.temporal.TemporalField;
import time.temporal.TemporalQueries;
import time.temporal.TemporalQuery;

public abstract class JapaneseEraBase extends AbstractTemporalAccessor
implements ChronoTemporal{
	
	@Override
	public boolean isSupported(TemporalField field) {
        if (field instanceof ChronoField) {
            	return (field == ChronoField.ERA);
        }
        // A null field is reported as unsupported rather than throwing.
        return field != null && field.isSupportedBy(this);
	}
	
	@Override
	public int get(TemporalField field) {
        // ERA is answered directly, skipping the range check that other fields go through.
        if (field == ChronoField.ERA) {
            return ((JapaneseEra)this).getValue();
        }
        return range(field).checkValidIntValue(getLong(field), field);
	}
	
	@Override
	public long getLong(TemporalField field) {
        if (field == ChronoField.ERA) {
            return ((JapaneseEra)this).getValue();
        } else if (field instanceof ChronoField) {
            // Every ChronoField except ERA is refused, matching isSupported.
            throw new UnsupportedTemporalTypeException(Analytics.concat("Unsupported field: ", field));
        }
        return field.getFrom(this);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <R> R query(TemporalQuery<R> query) {
        if (query == TemporalQueries.PRECISION) {
            return (R) ChronoUnit.ERAS;
        }
        return (query == TemporalQueries.CHRONOLOGY ||
        		query == TemporalQueries.ZONE ||
        		query == TemporalQueries.ZONE_ID ||
        		query == TemporalQueries.OFFSET ||
        		query == TemporalQueries.LOCAL_DATE ||
        		query == TemporalQueries.LOCAL_TIME ?
                null : query.queryFrom(this));
    }
	
	@Override
	public Temporal adjustInto(Temporal temporal) {
        // Sets ERA on the target to this era's numeric value, leaving validation to the target's
        // withField.
        return temporal.withField(ChronoField.ERA, ((JapaneseEra)this).getValue());
    }
}
