package math.field;

/**
 * A finite field defined by a polynomial whose exponents it exposes.
 */
public interface PolynomialField extends FiniteField
{
    /**
     * @return a (little-endian) vector of exponents of the polynomial of this polynomial field.
     */
    public PolynomialExponents getPolynomial();
}
