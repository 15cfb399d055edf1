/*
 * Holds a byte array plus text, created with flag true and kind 0; the bytes are cloned when
 * stored and on every read.
 */
package app.resource;

import org.bouncycastle.util.Arrays;

public class ByteResource extends ResourceText {
    public final byte[] data;

    public ByteResource(byte[] data, String text) {
        super(true, text, 0);
        this.data = Arrays.clone(data);
    }

    public byte[] getData() {
        return Arrays.clone(this.data);
    }
}
