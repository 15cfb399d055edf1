package app.binary;

import org.bouncycastle.util.Arrays;
import app.binary.BaseValue;

/**
 * Holds a copy of the given shorts; getShortValues hands out a further copy.
 */
public class ShortArrayValue extends BaseValue
{

	public final short[] shortValues;

	/**
	 * Constructs a new ShortArrayValue holding a copy of the given shorts.
	 *
	 * @param shortValues The shorts to store.
	 */
	public ShortArrayValue(short[] shortValues)
	{
		super (true);
		// Copies the input, so later writes to the caller's array do not change this value.
		this.shortValues = Arrays.clone(shortValues);
	}

	/**
	 * Returns the stored shorts.
	 *
	 * @return A defensive copy of this.shortValues.
	 */
	public short[] getShortValues()
	{
		return Arrays.clone(shortValues);
	}

}
