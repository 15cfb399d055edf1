/*
 * Key-generation settings whose strength is the bit length of params.n, so a 256-bit n gives
 * strength 256.
 */
package crypto.keys;

import java.security.SecureRandom;

import org.bouncycastle.crypto.KeyGenerationParameters;

public class RandomKeyGenParams
    extends KeyGenerationParameters
{
    public DomainParams params;

    public RandomKeyGenParams(
        DomainParams params,
        SecureRandom random)
    {
        super(random, params.n.bitLength());
        this.params = params;
    }
}
