/*
 * ASN.1 value for SEQUENCE { OCTET STRING salt, INTEGER rounds OPTIONAL }, where a missing rounds
 * means 12. Decoding fills in 12 when the integer is absent, and encoding drops the integer when
 * rounds is 12, so values round-trip.
 */
package crypto.attr;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class OctetStringValue extends ASN1Object
{
    public byte[] salt;
    public int rounds;

    public OctetStringValue(ASN1Sequence seq)
    {
        // The salt is the parsed octet string's own array, not a clone.
        this.salt = ASN1OctetString.getInstance(seq.getObjectAt(0)).octets;
        // The second element is read only for a size of exactly 2; a one-element sequence yields
        // 12.
        this.rounds = seq.size() == 2 ? ASN1Integer.getInstance(seq.getObjectAt(1)).intValue() : 12;
    }

    public OctetStringValue(byte[] salt, int rounds)
    {
        this.salt = Arrays.clone(salt);
        this.rounds = rounds;
    }

    public static OctetStringValue getInstance(Object o)
    {
        // Passes an instance through, parses other non-null input as a sequence, and returns null
        // for null.
        if (o instanceof OctetStringValue)
        {
            return (OctetStringValue)o;
        }
        else if (o != null)
        {
            return new OctetStringValue(ASN1Sequence.getInstance(o));
        }

        return null;
    }

    @Override
    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector v = new ASN1EncodableVector(2);

        v.add(new DEROctetString(salt));
        // e.g. rounds 12 gives a one-element sequence; rounds 20 appends INTEGER 20.
        if (rounds != 12)
        {
            v.add(new ASN1Integer(rounds));
        }

        return new DERSequence(v);
    }

    public byte[] getSalt()
    {
        return Arrays.clone(salt);
    }
}
