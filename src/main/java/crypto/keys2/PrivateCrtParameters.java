/*
 * Holds a private key parameter with a modulus, an exponent, two reducers and a supplied Modulus,
 * flagged private through AsymmetricKeyParameter(true).
 */
package crypto.keys2;

import app.core.FragmentUtils;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import crypto.math.BigNumber;
import crypto.math.Exponent;
import crypto.math.ModularReducer;
import crypto.math.Modulus;
import crypto.math.Reduction;

public class PrivateCrtParameters extends AsymmetricKeyParameter {
    /**
     * Bit sizes are stored as given; nothing here checks them against the modulus or exponent.
     */
    public int bitLength;
    public int publicExponentBits;
    public BigNumber modulus;
    public Exponent exponent;
    public Modulus derived;
    public Reduction reducerP;
    public Reduction reducerQ;

    public PrivateCrtParameters(int bitLength, int publicExponentBits, BigNumber modulus, Exponent exponent, Reduction reducerP,
            Reduction reducerQ, Modulus derived) {
        super(true);
        this.bitLength = bitLength;
        this.publicExponentBits = publicExponentBits;
        this.modulus = modulus;
        this.exponent = exponent;
        // Unlike in PrivateParameters, derived is taken from the caller rather than computed from
        // the modulus and exponent.
        this.derived = derived;
        this.reducerP = reducerP;
        this.reducerQ = reducerQ;
        FragmentUtils.precompute(modulus, exponent);
        new ModularReducer(modulus, exponent);
    }
}
