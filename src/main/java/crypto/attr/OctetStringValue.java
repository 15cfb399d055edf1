package crypto.attr;

import arrays.ByteArrays;
import common.DerOctetString;
import common.DerSequence;
import common.EncodableObject;
import common.EncodableVector;
import common.IntegerValue;
import common.OctetString;
import common.Primitive;
import common.Sequence;

/**
 * Holds a salt and a round count, where 12 rounds is the default.
 */
public class OctetStringValue extends EncodableObject
{
    public byte[] salt;
    public int rounds;

    /**
     * Element 0 must be an octet string. Element 1 is read as rounds only when the sequence has
     * exactly two elements; otherwise rounds is 12.
     */
    public OctetStringValue(Sequence seq)
    {
        this.salt = OctetString.getInstance(seq.getObjectAt(0)).octets;
        this.rounds = seq.size() == 2 ? IntegerValue.getInstance(seq.getObjectAt(1)).intValue() : 12;
    }

    /**
     * Clones salt so later writes to the caller's array are not seen here.
     */
    public OctetStringValue(byte[] salt, int rounds)
    {
        this.salt = ByteArrays.clone(salt);
        this.rounds = rounds;
    }

    public static OctetStringValue getInstance(Object o)
    {
        if (o instanceof OctetStringValue)
        {
            return (OctetStringValue)o;
        }
        else if (o != null)
        {
            return new OctetStringValue(Sequence.getInstance(o));
        }

        return null;
    }

    @Override
    public Primitive toASN1Primitive()
    {
        EncodableVector v = new EncodableVector(2);

        v.add(new DerOctetString(salt));
        // A count of 12 is left out, and parsing a one-element sequence gives 12 back.
        if (rounds != 12)
        {
            v.add(new IntegerValue(rounds));
        }

        return new DerSequence(v);
    }

    public byte[] getSalt()
    {
        return ByteArrays.clone(salt);
    }
}
