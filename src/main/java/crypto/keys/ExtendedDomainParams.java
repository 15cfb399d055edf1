package crypto.keys;

import java.math.BigInteger;

import common.Identifier;
import curves.CurveSpec;
import ec.Curve;
import ec.Point;

/**
 * Domain parameters plus an identifier. No constructor checks extraParams, so it is stored as
 * given, even null.
 */
public class ExtendedDomainParams
    extends DomainParams
{
    public Identifier extraParams;

    public ExtendedDomainParams(Identifier extraParams, CurveSpec studRPCommitParams)
    {
        // Curve, G, n, h and seed all come from the spec.
        super(studRPCommitParams.curve, studRPCommitParams.getG(), studRPCommitParams.n, studRPCommitParams.h, studRPCommitParams.getSeed());
        this.extraParams = extraParams;
    }

    public ExtendedDomainParams(Identifier extraParams, DomainParams domainParams)
    {
        super(domainParams.curve, domainParams.g, domainParams.n, domainParams.h, domainParams.getSeed());
        this.extraParams = extraParams;
    }

    public ExtendedDomainParams(Identifier extraParams,
                                Curve         curve,
                                Point         g,
                                BigInteger    n,
                                BigInteger    h,
                                byte[]        seed)
    {
        super(curve, g, n, h, seed);
        this.extraParams = extraParams;
    }
}
