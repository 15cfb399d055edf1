/*
 * Extends the Bouncy Castle key parameter with an untyped payload, which the subclasses here fill
 * with a name.
 */
package crypto.keys2;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public class NamedParameters extends AsymmetricKeyParameter {
    public Object payload;

    public NamedParameters(boolean privateKey, Object payload) {
        super(privateKey);
        this.payload = payload;
    }
}
