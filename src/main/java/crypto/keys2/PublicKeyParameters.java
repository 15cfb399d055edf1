/*
 * Holds a public key parameter with two bit sizes and a modulus, flagged non-private through
 * AsymmetricKeyParameter(false).
 */
package crypto.keys2;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import crypto.math.Modulus;

public class PublicKeyParameters extends AsymmetricKeyParameter {
    public int bitLength;
    public int publicExponentBits;
    public Modulus modulus;

    public PublicKeyParameters(int bitLength, int publicExponentBits, Modulus modulus) {
        super(false);
        this.bitLength = bitLength;
        this.publicExponentBits = publicExponentBits;
        // Keeps a new Modulus built from the argument, not the argument itself.
        this.modulus = new Modulus(modulus);
    }
}
