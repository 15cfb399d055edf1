/*
 * Implements plus by negating the amount and calling minus, so subclasses only need to define
 * subtraction.
 */
package chrono;

import time.temporal.Temporal;
import time.temporal.TemporalUnit;

public abstract class JapaneseDateBase extends AbstractTemporalAccessor
implements Temporal{

	@Override
	public Temporal plus(long amountToAdd, TemporalUnit unit) {
		Temporal result = null;

        // Long.MIN_VALUE cannot be negated, so it is split into minus(MAX_VALUE) and then
        // minus(1), which together subtract 2^63.
        if (amountToAdd == Long.MIN_VALUE) {
            result = minus(Long.MAX_VALUE, unit);
            result = result.minus(1, unit);
        } else {
        	result = minus(-amountToAdd, unit);
        }
        return result;
	}
}
