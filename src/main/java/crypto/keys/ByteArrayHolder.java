/*
 * Cipher parameter that keeps its own copy of the given bytes, so later changes to the caller's
 * array do not reach it.
 */
package crypto.keys;

import org.bouncycastle.crypto.CipherParameters;

public class ByteArrayHolder
    implements CipherParameters
{
    public byte[] bytes;

    public ByteArrayHolder(byte[] bytes)
    {
        this.bytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, this.bytes, 0, bytes.length);
    }

    public ByteArrayHolder(byte[] bytes, int offset, int length)
    {
        this.bytes = new byte[length];
        // The range from offset to offset plus length must lie inside the source, or arraycopy
        // throws IndexOutOfBoundsException.
        System.arraycopy(bytes, offset, this.bytes, 0, length);
    }
}
