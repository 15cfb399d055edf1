package math.field;

import java.util.Arrays;


/**
 * Immutable polynomial exponent vector, for use in particular with binary fields. The vector is <em>little-endian</em>,
 * <em>i.e.</em> it starts with the lowest-degree term.
 */
public class PolynomialExponents
{
    public final int[] exponents;

    public PolynomialExponents(int[] exponents)
    {
        this.exponents = org.bouncycastle.util.Arrays.clone(exponents);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof PolynomialExponents))
        {
            return false;
        }

        PolynomialExponents other = (PolynomialExponents)obj;
        // Element-by-element comparison, so equal polynomials must list their exponents in the
        // same order.
        return Arrays.equals(this.exponents, other.exponents);
    }

    /**
     * @return the degree of the polynomial, <em>i.e.</em> the leading exponent.
     */
    public int degree()
    {
        // The exponents are expected in increasing order, so the last entry is the highest. An
        // empty vector throws ArrayIndexOutOfBoundsException.
        return exponents[exponents.length - 1];
    }

    public int[] getExponents()
    {
        return org.bouncycastle.util.Arrays.clone(exponents);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same array that equals compares, so equal objects hash equally.
        return org.bouncycastle.util.Arrays.hashCode(exponents);
    }
}
