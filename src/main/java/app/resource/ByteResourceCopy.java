/*
 * Holds a byte array plus text like the flag-true variant, but passes flag false; the bytes are
 * cloned when stored and on each getData call.
 */
package app.resource;

import org.bouncycastle.util.Arrays;

public class ByteResourceCopy extends ResourceText {
    public final byte[] data;

    public ByteResourceCopy(byte[] data, String text) {
        super(false, text, 0);
        this.data = Arrays.clone(data);
    }

    public byte[] getData() {
        return Arrays.clone(this.data);
    }
}
