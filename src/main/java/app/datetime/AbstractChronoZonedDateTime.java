/*
 * Models a date-time fixed in a zone, built from a local date-time plus an offset and a zone id
 * that subclasses supply. This base answers queries, field ranges and field values, sending offset
 * and instant fields to the offset and all other calendar fields to the local date-time. Ordering
 * compares the instant first, then the local date-time, zone id and chronology. Epoch seconds come
 * from the local date and time minus the offset.
 */
package app.datetime;

import static org.threeten.bp.temporal.ChronoField.INSTANT_SECONDS;
import static org.threeten.bp.temporal.ChronoField.OFFSET_SECONDS;
import static org.threeten.bp.temporal.ChronoUnit.NANOS;
import static time.temporal.TemporalQueries.CHRONOLOGY;
import static time.temporal.TemporalQueries.LOCAL_DATE;
import static time.temporal.TemporalQueries.LOCAL_TIME;
import static time.temporal.TemporalQueries.OFFSET;
import static time.temporal.TemporalQueries.PRECISION;
import static time.temporal.TemporalQueries.ZONE;
import static time.temporal.TemporalQueries.ZONE_ID;

import app.callbacks2.Analytics;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.chrono.ChronoLocalDate;
import org.threeten.bp.temporal.ChronoField;
import org.threeten.bp.temporal.UnsupportedTemporalTypeException;
import org.threeten.bp.temporal.ValueRange;

import app.util.BillingUtils;
import chrono.JapaneseDateBase;
import time.temporal.TemporalAdjuster;
import time.temporal.TemporalField;
import time.temporal.TemporalQuery;
import time.temporal.TemporalUnit;

public abstract class AbstractChronoZonedDateTime<D extends ChronoLocalDate> extends JapaneseDateBase implements Comparable<AbstractChronoZonedDateTime<?>>
{

	public abstract AbstractChronoDateTime<D> getDateTime();

	public D toLocalDate()
	{
		return getDateTime().getDate();
	}

	public LocalTime toLocalTime()
	{
		return getDateTime().toLocalTime();
	}

	public abstract ZoneOffset getOffset();

	public abstract ZoneId getZone();


	@Override
	public abstract AbstractChronoZonedDateTime<D> withField(TemporalField field, long newValue);


	@Override
	public abstract AbstractChronoZonedDateTime<D> plus(long amountToAdd, TemporalUnit unit);

	@Override
	public AbstractChronoZonedDateTime<D> minus(long amountToSubtract, TemporalUnit unit)
	{
		// The superclass result is passed through the date's chronology so the returned type stays
		// AbstractChronoZonedDateTime<D>.
		return toLocalDate().getChronology().ensureChronoZonedDateTime(super.minus(amountToSubtract, unit));
	}

	@Override
	public AbstractChronoZonedDateTime<D> withAdjuster(TemporalAdjuster adjuster)
	{
		return toLocalDate().getChronology().ensureChronoZonedDateTime(adjuster.adjustInto(this));
	}

	public abstract AbstractChronoZonedDateTime<D> withZoneSameLocal(ZoneId zone);


	public abstract AbstractChronoZonedDateTime<D> withZoneSameInstant(ZoneId zone);


	@Override
	public <R> R query(TemporalQuery<R> query)
	{
		// ZONE and ZONE_ID both yield the zone, and OFFSET yields the offset; LOCAL_DATE goes
		// through the epoch day to an ISO LocalDate.
		if (query == ZONE_ID || query == ZONE)
			return (R) getZone();
		else if (query == CHRONOLOGY)
			return (R) toLocalDate().getChronology();
		else if (query == PRECISION) return (R) NANOS;
		else if (query == OFFSET) return (R) getOffset();
		else if (query == LOCAL_DATE) return (R) LocalDate.ofEpochDay(toLocalDate().toEpochDay());
		else if (query == LOCAL_TIME) return (R) toLocalTime();
		return super.query(query);
	}

	@Override
	public ValueRange range(TemporalField field)
	{
		// Instant and offset seconds have fixed ranges taken from the field itself; other calendar
		// fields take their range from the local date-time, and non-ChronoField fields work out
		// their own range against this value.
		if (field instanceof ChronoField)
		{
			if (field == INSTANT_SECONDS || field == OFFSET_SECONDS)
			{
				return field.range();
			}
			return getDateTime().range(field);
		}
		return field.rangeRefinedBy(this);
	}


	@Override
	public int get(TemporalField field)
	{
		if (field instanceof ChronoField)
		{
			switch ((ChronoField) field)
			{
				// Epoch seconds do not fit an int, so get throws for this field; getLong returns
				// it.
				case INSTANT_SECONDS:
					throw new UnsupportedTemporalTypeException(Analytics.concat("Field too large for an int: ", field));
				case OFFSET_SECONDS:
					return getOffset().getTotalSeconds();
			}
			return getDateTime().get(field);
		}
		return super.get(field);
	}

	@Override
	public long getLong(TemporalField field)
	{
		if (field instanceof ChronoField)
		{
			switch ((ChronoField) field)
			{
				case INSTANT_SECONDS:
					// Instant seconds are computed from the local date, time and offset, not read
					// from the local date-time.
					return toEpochSecond();
				case OFFSET_SECONDS:
					return getOffset().getTotalSeconds();
			}
			return getDateTime().getLong(field);
		}
		// Fields outside ChronoField read their value from this object themselves.
		return field.getFrom(this);
	}

	public long toEpochSecond()
	{
		long epochDay = toLocalDate().toEpochDay();
		// Example: epoch day 1 at 01:00 with offset +02:00 gives 86400 + 3600 − 7200 = 82800.
		long secs = epochDay * 86400 + toLocalTime().toSecondOfDay();
		secs -= getOffset().getTotalSeconds();
		return secs;
	}

	@Override
	public int compareTo(AbstractChronoZonedDateTime<?> other)
	{
		// The same instant at different offsets ties on seconds and nanos and is then ordered by
		// local date-time.
		int cmp = BillingUtils.compareLongs(toEpochSecond(), other.toEpochSecond());
		if (cmp == 0)
		{
			// Nano values lie in 0 to 999,999,999, so this subtraction cannot overflow an int.
			cmp = toLocalTime().getNano() - other.toLocalTime().getNano();
			if (cmp == 0)
			{
				cmp = getDateTime().compareTo(other.getDateTime());
				if (cmp == 0)
				{
					// Zones are compared by their id strings, so the order is alphabetical by id.
					cmp = getZone().getId().compareTo(other.getZone().getId());
					if (cmp == 0)
					{
						cmp = toLocalDate().getChronology().compareTo(other.toLocalDate().getChronology());
					}
				}
			}
		}
		return cmp;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;

		return
				obj instanceof AbstractChronoZonedDateTime &&
						compareTo((AbstractChronoZonedDateTime<?>) obj) == 0;
	}

	@Override
	public int hashCode()
	{
		// The zone's hash is rotated by 3 bits before XOR, so zone and offset hashes are mixed
		// differently.
		return getDateTime().hashCode() ^ getOffset().hashCode() ^ Integer.rotateLeft(getZone().hashCode(), 3);
	}

	@Override
	public String toString()
	{
		// Text is the local date-time followed by the offset id; the zone is appended in brackets
		// when getZone() is not the same object as getOffset().
		String str = getDateTime().toString() + getOffset().id;
		if (getOffset() != getZone())
			str = com.dorderio.core.util.StringBuilders.w(str, '[').append(getZone().toString()).append(']').toString();
		return str;
	}
}
