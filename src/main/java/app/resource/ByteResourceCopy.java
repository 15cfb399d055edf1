package app.resource;

import arrays.ByteArrays;

public class ByteResourceCopy extends ResourceText {
    public final byte[] data;

    /**
     * Same as ByteResource but passes false to Resource; data is copied in and out.
     */
    public ByteResourceCopy(byte[] data, String text) {
        super(false, text, 0);
        this.data = ByteArrays.clone(data);
    }

    public byte[] getData() {
        return ByteArrays.clone(this.data);
    }
}
