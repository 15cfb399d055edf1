/*
 * Holds a named private key parameter with a modulus, an exponent and a reducer; derived is
 * computed by FragmentUtils.precompute from the modulus and exponent.
 */
package crypto.keys2;

import app.core.FragmentUtils;
import crypto.math.BigNumber;
import crypto.math.Exponent;
import crypto.math.ModularReducer;
import crypto.math.Modulus;
import crypto.math.Reduction;

public class PrivateParameters extends NamedParameters {
    /**
     * Bit sizes are stored as given, with no check against the modulus.
     */
    public int bitLength;
    public int publicExponentBits;
    public BigNumber modulus;
    public Exponent exponent;
    public Modulus derived;
    public Reduction reducer;

    public PrivateParameters(int bitLength, int publicExponentBits, BigNumber modulus, Exponent exponent,
            Reduction reducer, String name) {
        // The name becomes the NamedParameters payload, and the key is flagged private.
        super(true, name);
        this.bitLength = bitLength;
        this.publicExponentBits = publicExponentBits;
        this.modulus = modulus;
        this.exponent = exponent;
        this.reducer = reducer;
        this.derived = FragmentUtils.precompute(modulus, exponent);
        new ModularReducer(modulus, exponent);
    }
}
