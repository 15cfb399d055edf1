/*
 * Models a date-time without a zone by pairing a calendar date of type D with a LocalTime.
 * Subclasses supply the date, the time, field changes, addition and zoning. This base derives
 * subtraction, adjustment, query answers, epoch conversion, ordering, equality and text from
 * getDate and toLocalTime alone. Instances are ordered by date, then time, then chronology.
 */
package app.datetime;

import static org.threeten.bp.temporal.ChronoField.EPOCH_DAY;
import static org.threeten.bp.temporal.ChronoField.NANO_OF_DAY;
import static org.threeten.bp.temporal.ChronoUnit.NANOS;
import static time.temporal.TemporalQueries.CHRONOLOGY;
import static time.temporal.TemporalQueries.LOCAL_DATE;
import static time.temporal.TemporalQueries.LOCAL_TIME;
import static time.temporal.TemporalQueries.OFFSET;
import static time.temporal.TemporalQueries.PRECISION;
import static time.temporal.TemporalQueries.ZONE;
import static time.temporal.TemporalQueries.ZONE_ID;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.chrono.ChronoLocalDate;
import org.threeten.bp.chrono.Chronology;

import app.util.BillingUtils;
import chrono.JapaneseDateBase;
import time.temporal.Temporal;
import time.temporal.TemporalAdjuster;
import time.temporal.TemporalField;
import time.temporal.TemporalQuery;
import time.temporal.TemporalUnit;

public abstract class AbstractChronoDateTime<D extends ChronoLocalDate> extends JapaneseDateBase implements TemporalAdjuster, Comparable<AbstractChronoDateTime<?>>
{

	public abstract D getDate();

	public abstract LocalTime toLocalTime();

	public abstract AbstractChronoZonedDateTime<D> atZone(ZoneId zone);


	@Override
	public abstract AbstractChronoDateTime<D> withField(TemporalField field, long newValue);

	@Override
	public abstract AbstractChronoDateTime<D> plus(long amountToAdd, TemporalUnit unit);

	@Override
	public AbstractChronoDateTime<D> minus(long amountToSubtract, TemporalUnit unit)
	{
		// The superclass result is passed through the date's chronology so the value returned
		// keeps the AbstractChronoDateTime<D> type.
		return getDate().getChronology().ensureChronoLocalDateTime(super.minus(amountToSubtract, unit));
	}

	@Override
	public AbstractChronoDateTime<D> withAdjuster(TemporalAdjuster adjuster)
	{
		return getDate().getChronology().ensureChronoLocalDateTime(adjuster.adjustInto(this));
	}

	@Override
	public <R> R query(TemporalQuery<R> query)
	{
		// Queries that need a zone, zone id or offset get null because this value holds none.
		// LOCAL_DATE goes through the epoch day, so a date in any calendar comes back as an ISO
		// LocalDate. Queries not matched here fall back to the superclass.
		if (query == CHRONOLOGY)
			return (R) getChronology();
		else if (query == PRECISION)
			return (R) NANOS;
		else if (query == LOCAL_DATE)
			return (R) LocalDate.ofEpochDay(getDate().toEpochDay());
		else if (query == LOCAL_TIME)
			return (R) toLocalTime();
		else if (query == ZONE || query == ZONE_ID || query == OFFSET)
			return null;
		return super.query(query);
	}

	@Override
	public Temporal adjustInto(Temporal temporal)
	{
		// Sets the whole date through EPOCH_DAY first, then the time through NANO_OF_DAY, so the
		// target takes both the day and the exact time of this value.
		return temporal
				.withField(EPOCH_DAY, getDate().toEpochDay())
				.withField(NANO_OF_DAY, toLocalTime().toNanoOfDay());
	}

	public long toEpochSecond(ZoneOffset offset)
	{
		BillingUtils.requireNonNull(offset, "offset");
		long epochDay = getDate().toEpochDay();
		// Example: epoch day 1 at 01:00 gives 86400 + 3600 = 90000; with offset +02:00 (7200 s)
		// the result is 82800. Sub-second nanos are dropped here.
		long secs = epochDay * 86400 + toLocalTime().toSecondOfDay();
		secs -= offset.getTotalSeconds();
		return secs;
	}

	/**
	 * Converts this date-time to an {@code Instant}.
	 * <p>
	 * This combines this date-time with the specified offset to form
	 * an {@code Instant}.
	 *
	 * @param offset the offset to use for the conversion, not null
	 * @return an {@code Instant} representing the same instant, not null
	 */
	public Instant toInstant(ZoneOffset offset)
	{
		// Nanos dropped by toEpochSecond are added back from the local time.
		return Instant.ofEpochSecond(toEpochSecond(offset), toLocalTime().getNano());
	}


	@Override
	public int compareTo(AbstractChronoDateTime<?> other)
	{
		// Date is compared first, then time; chronology breaks the last tie, so two values compare
		// as 0 only when their chronologies also compare as 0.
		int cmp = getDate().compareTo(other.getDate());
		if (cmp == 0)
		{
			cmp = toLocalTime().compareTo(other.toLocalTime());
			if (cmp == 0)
			{
				cmp = getChronology().compareTo(other.getChronology());
			}
		}
		return cmp;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;

		// Equality is defined as compareTo returning 0, so equals and compareTo agree.
		return
				obj instanceof AbstractChronoDateTime &&
						compareTo((AbstractChronoDateTime) (obj)) == 0;
	}

	@Override
	public int hashCode()
	{
		// The chronology is not mixed into the hash.
		return getDate().hashCode() ^ toLocalTime().hashCode();
	}

	public Chronology getChronology()
	{
		return getDate().getChronology();
	}

	@Override
	public String toString()
	{
		// Text is the date's text, the letter T, then the time's text.
		return getDate().toString() + 'T' + toLocalTime().toString();
	}
}
