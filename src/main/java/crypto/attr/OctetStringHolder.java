/*
 * ASN.1 object for a SEQUENCE of an OCTET STRING salt and an optional INTEGER round count that
 * defaults to 12. Parsing and encoding agree on that default: a one-element sequence reads as 12
 * rounds, and 12 rounds are encoded with the integer left out.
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

public class OctetStringHolder extends ASN1Object
{
    public byte[] salt;
    public int rounds;

    public OctetStringHolder(ASN1Sequence seq)
    {
        // Takes the parsed octet string's array directly, while the byte[] constructor and getSalt
        // clone it.
        this.salt = ASN1OctetString.getInstance(seq.getObjectAt(0)).octets;
        // Rounds are read only when the sequence has exactly two elements; any other size gives
        // 12.
        this.rounds = seq.size() == 2 ? ASN1Integer.getInstance(seq.getObjectAt(1)).intValue() : 12;
    }

    public OctetStringHolder(byte[] salt, int rounds)
    {
        this.salt = Arrays.clone(salt);
        this.rounds = rounds;
    }

    public static OctetStringHolder getInstance(Object o)
    {
        // Returns an existing instance unchanged, parses any other non-null value as a sequence,
        // and maps null to null.
        if (o instanceof OctetStringHolder)
        {
            return (OctetStringHolder)o;
        }
        else if (o != null)
        {
            return new OctetStringHolder(ASN1Sequence.getInstance(o));
        }

        return null;
    }

    @Override
    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector v = new ASN1EncodableVector(2);

        v.add(new DEROctetString(salt));
        // e.g. rounds 12 encodes as SEQUENCE { salt }, while rounds 10 encodes as SEQUENCE { salt,
        // 10 }.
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
