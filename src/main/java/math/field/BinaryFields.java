/*
 * Holds the prime fields GF2 and GF3 and builds polynomial extensions of GF2 from a little-endian
 * exponent list.
 */
package math.field;

import java.math.BigInteger;

public abstract class BinaryFields
{
    public static final FiniteField GF2 = new PrimeField(BigInteger.valueOf(2));
    public static final FiniteField GF3 = new PrimeField(BigInteger.valueOf(3));

    public static PolynomialField createIrreduciblePolynomialField(int[] coeffs)
    {
        // The list must start at exponent 0 and rise strictly, so {0, 1, 4}, meaning x^4 + x + 1,
        // passes while repeated exponents fail; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        if (coeffs[0] != 0)
        {
            throw new IllegalArgumentException("Irreducible polynomials in GF(2) must have constant term");
        }

        for (int i = 1; i < coeffs.length; ++i)
        {
            if (coeffs[i] <= coeffs[i - 1])
            {
                throw new IllegalArgumentException("Polynomial exponents must be monotonically increasing");
            }
        }

        return new BinaryPolynomialField(GF2, new PolynomialExponents(coeffs));
    }
}
