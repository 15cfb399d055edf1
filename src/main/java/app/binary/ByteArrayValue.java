package app.binary;

import org.bouncycastle.util.Arrays;
import app.binary.BaseValue;

/**
 * Holds a copy of the given bytes; getByteValues hands out a further copy.
 */
public class ByteArrayValue extends BaseValue
{

	public final byte[] byteValues;

	/**
	 * Constructs a new ByteArrayValue holding a copy of the given bytes.
	 *
	 * @param byteValues The bytes to store.
	 */
	public ByteArrayValue(byte[] byteValues)
	{
		super (false);
		// Copies the input, so later writes to the caller's array do not change this value.
		this.byteValues = Arrays.clone(byteValues);
	}

	/**
	 * Returns the stored bytes.
	 *
	 * @return A defensive copy of this.byteValues.
	 */
	public byte[] getByteValues()
	{
		return Arrays.clone(byteValues);
	}

}
