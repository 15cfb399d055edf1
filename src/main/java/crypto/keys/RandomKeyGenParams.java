package crypto.keys;

import java.security.SecureRandom;

import keygen.KeyGenParams;

public class RandomKeyGenParams
    extends KeyGenParams
{
    public DomainParams params;

    public RandomKeyGenParams(
        DomainParams params,
        SecureRandom random)
    {
        // Key size is the bit length of the group order n.
        super(random, params.n.bitLength());
        this.params = params;
    }
}
