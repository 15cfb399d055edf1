/*
 * Takes its characteristic from the base field, and its degree is the polynomial degree times the
 * base degree, so exponents {0, 1, 4} over a base of degree 1 give degree 4. Equality and hashing
 * both use the base field and the polynomial, which keeps them consistent.
 */
package math.field;

import java.math.BigInteger;

/**
 * Extension field given by a base field and a polynomial.
 */
public class BinaryPolynomialField implements PolynomialField
{
    public final FiniteField           field;
    public final PolynomialExponents polynomial;

    public BinaryPolynomialField(FiniteField baseField, PolynomialExponents polynomial)
    {
        this.field = baseField;
        this.polynomial = polynomial;
    }

    @Override
    public PolynomialExponents getPolynomial()
    {
        return this.polynomial;
    }

    @Override
    public BigInteger getCharacteristic()
    {
        return field.getCharacteristic();
    }

    @Override
    public int getDegree()
    {
        return polynomial.degree() * field.getDegree();
    }

    @Override
    public int hashCode()
    {
        // Rotating the polynomial hash by 16 bits keeps equal base and polynomial hashes from
        // cancelling to zero.
        return field.hashCode() ^ Integer.rotateLeft(polynomial.hashCode(), 16);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof BinaryPolynomialField))
        {
            return false;
        }
        BinaryPolynomialField other = (BinaryPolynomialField)obj;
        return this.field.equals(other.field) && this.polynomial.equals(other.polynomial);
    }
}
