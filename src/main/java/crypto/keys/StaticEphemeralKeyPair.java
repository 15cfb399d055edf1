/*
 * Holds a static and an ephemeral public key, both of which must be non-null and have equal domain
 * parameters.
 */
package crypto.keys;

import java.util.Objects;

import org.bouncycastle.crypto.CipherParameters;

public class StaticEphemeralKeyPair
    implements CipherParameters
{
    public PublicKeyParams staticKey;

    public PublicKeyParams ephemeralKey;

    public StaticEphemeralKeyPair(
        PublicKeyParams staticKey,
        PublicKeyParams ephemeralKey)
    {
        Objects.requireNonNull(staticKey, "staticPublicKey cannot be null");
        Objects.requireNonNull(ephemeralKey, "ephemeralPublicKey cannot be null");

        // Equality is decided by the parameters' own equals, so two distinct but equal parameter
        // objects pass this check.
        if (!staticKey.parameters.equals(ephemeralKey.parameters))
        {
            throw new IllegalArgumentException("Static and ephemeral public keys have different domain parameters");
        }

        this.staticKey = staticKey;
        this.ephemeralKey = ephemeralKey;
    }
}
