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

public class OctetStringHolder extends EncodableObject
{
    public byte[] salt;
    public int rounds;

    /**
     * Salt comes from element 0. Rounds come from element 1 only if there are exactly two
     * elements; otherwise they default to 12.
     */
    public OctetStringHolder(Sequence seq)
    {
        this.salt = OctetString.getInstance(seq.getObjectAt(0)).octets;
        this.rounds = seq.size() == 2 ? IntegerValue.getInstance(seq.getObjectAt(1)).intValue() : 12;
    }

    /**
     * Keeps its own copy of salt, separate from the caller's array.
     */
    public OctetStringHolder(byte[] salt, int rounds)
    {
        this.salt = ByteArrays.clone(salt);
        this.rounds = rounds;
    }

    /**
     * Returns an existing instance as is, null for null, and otherwise parses o as a sequence.
     */
    public static OctetStringHolder getInstance(Object o)
    {
        if (o instanceof OctetStringHolder)
        {
            return (OctetStringHolder)o;
        }
        else if (o != null)
        {
            return new OctetStringHolder(Sequence.getInstance(o));
        }

        return null;
    }

    @Override
    public Primitive toASN1Primitive()
    {
        EncodableVector v = new EncodableVector(2);

        v.add(new DerOctetString(salt));
        // Omitting the default of 12 still round-trips, because parsing restores it.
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
