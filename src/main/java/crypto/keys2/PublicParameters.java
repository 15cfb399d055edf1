/*
 * Named public counterpart of PublicKeyParameters: the name becomes the payload and the key is
 * flagged non-private.
 */
package crypto.keys2;

import crypto.math.Modulus;

public class PublicParameters extends NamedParameters {
    public int bitLength;
    public int publicExponentBits;
    public Modulus modulus;

    public PublicParameters(int bitLength, int publicExponentBits, Modulus modulus, String name) {
        super(false, name);
        this.bitLength = bitLength;
        this.publicExponentBits = publicExponentBits;
        // Stores a new Modulus built from the argument.
        this.modulus = new Modulus(modulus);
    }
}
