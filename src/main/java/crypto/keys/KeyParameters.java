/*
 * Asymmetric key that records whether it is private and requires non-null domain parameters,
 * throwing NullPointerException otherwise.
 */
package crypto.keys;

import java.util.Objects;

public class KeyParameters
    extends AsymmetricKey
{
    public final DomainParams parameters;

    public KeyParameters(
        boolean isPrivate,
        DomainParams parameters)
    {
        super(isPrivate);
        Objects.requireNonNull(parameters, "'parameters' cannot be null");

        this.parameters = parameters;
    }
}
