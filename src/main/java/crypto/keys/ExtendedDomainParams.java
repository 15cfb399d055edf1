/*
 * Domain parameters that also carry an ASN.1 object identifier. Each constructor fills the
 * inherited curve, g, n, h and seed from a different source, namely an X9ECParameters, an existing
 * DomainParams or the raw values, and stores the identifier as given.
 */
package crypto.keys;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

public class ExtendedDomainParams
    extends DomainParams
{
    /**
     * No constructor checks this value, so it may be null.
     */
    public ASN1ObjectIdentifier extraParams;

    public ExtendedDomainParams(ASN1ObjectIdentifier extraParams, X9ECParameters studRPCommitParams)
    {
        super(studRPCommitParams.curve, studRPCommitParams.getG(), studRPCommitParams.n, studRPCommitParams.h, studRPCommitParams.getSeed());
        this.extraParams = extraParams;
    }

    public ExtendedDomainParams(ASN1ObjectIdentifier extraParams, DomainParams domainParams)
    {
        super(domainParams.curve, domainParams.g, domainParams.n, domainParams.h, domainParams.getSeed());
        this.extraParams = extraParams;
    }

    public ExtendedDomainParams(ASN1ObjectIdentifier extraParams,
                                ECCurve         curve,
                                ECPoint         g,
                                BigInteger    n,
                                BigInteger    h,
                                byte[]        seed)
    {
        super(curve, g, n, h, seed);
        this.extraParams = extraParams;
    }
}
