/*
 * Signs and verifies using a padded digest block laid out as a header byte, 0xbb padding, an 0xba
 * separator, the message digest and a trailer chosen by the digest's algorithm name. Bytes passed
 * to update go only into the digest. init must run first, because it sets the key and sizes
 * signatureBlock. generateSignature builds the block, runs it through the cipher and returns the
 * smaller of the result and the modulus minus it; verification reverses the cipher, accepts either
 * form and compares it against a freshly built block.
 */
package crypto.signature;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Signer;
import crypto.keys.PrivateKeyParameters;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Arrays;
import com.dorderio.core.util.StringBuilders;

public class Iso9796d2Signer
    implements Signer {
    public AsymmetricBlockCipher cipher;
    public Digest digest;
    public byte[] signatureBlock;
    public int trailer;
    public PrivateKeyParameters keyParameters;

    public Iso9796d2Signer(AsymmetricBlockCipher cipher, Digest digest) {
        this.cipher = cipher;
        this.digest = digest;

        // The trailer comes from DigestTrailers by algorithm name; a digest with no entry fails
        // construction.
        Integer trailerVal = DigestTrailers.byAlgorithm.get(digest.getAlgorithmName());
        if (trailerVal != null) {
            trailer = (trailerVal).intValue();
        } else {
            throw new IllegalArgumentException(StringBuilders.of("no valid trailer for digest: ")
                    .append(digest.getAlgorithmName()).toString());
        }
    }

    @Override
    public void init(boolean forSigning, CipherParameters param) {
        this.keyParameters = (PrivateKeyParameters)param;
        cipher.init(forSigning, param);
        // Rounds bits up to whole bytes: a 2048-bit modulus gives 256 bytes, and so does a
        // 2047-bit one.
        signatureBlock = new byte[(keyParameters.modulus.bitLength() + 7) / 8];
        digest.reset();
    }

    public final void clearBlock(byte[] block) {
        for (int i = 0; i != block.length; i++) {
            block[i] = 0;
        }
    }

    public final void addTrailer(int trailer) {
        int digestSize = digest.getDigestSize();
        int i;

        // 0xbc is a single-byte trailer, all others take two bytes
        if (trailer == 0xbc) {
            // Example with a 128-byte block and a 20-byte digest: i is 107, the digest fills bytes
            // 107 to 126, and the trailer is byte 127; padding then covers bytes 1 to 105, and the
            // separator sits at byte 106.
            i = signatureBlock.length - digestSize - 1;
            digest.doFinal(signatureBlock, i);
            signatureBlock[signatureBlock.length - 1] = (byte)0xbc;
        } else {
            i = signatureBlock.length - digestSize - 2;
            digest.doFinal(signatureBlock, i);
            signatureBlock[signatureBlock.length - 2] = (byte)(trailer >>> 8);
            signatureBlock[signatureBlock.length - 1] = (byte)trailer;
        }

        signatureBlock[0] = 0x6b;

        // The loop stops at 0, leaving byte 0 for the header, and ends only when i is at least 2.
        for (int j = i - 2; j != 0; j--) {
            signatureBlock[j] = (byte)0xbb;
        }

        signatureBlock[i - 1] = (byte)0xba;
    }

    @Override
    public void update(byte input) {
        digest.update(input);
    }

    @Override
    public void update(byte[] input, int inOff, int length) {
        digest.update(input, inOff, length);
    }

    @Override
    public boolean verifySignature(byte[] signature) {
        boolean valid = false;
        try {
            // The decrypted block replaces signatureBlock, so addTrailer rebuilds the expected
            // block in a buffer of that length; any cipher failure counts as invalid.
            this.signatureBlock = cipher.processBlock(signature, 0, signature.length);
        } catch (Exception ignore) {
            return valid;
        }
        BigInteger n = keyParameters.modulus;
        BigInteger m = new BigInteger(1, signatureBlock);

        // Accepts m if its low four bits are 0xc, otherwise tries n minus m, mirroring the smaller
        // value chosen when signing.
        if ((m.intValue() & 0x0f) != 0x0c) {
            m = n.subtract(m);
            if ((m.intValue() & 0x0f) != 0x0c) {
                return valid;
            }
        }
        addTrailer(trailer);
        byte[] block = BigIntegers.asUnsignedByteArray(signatureBlock.length, m);
        valid = Arrays.areEqual(signatureBlock, block);
        // For trailer 0x3acc, a second comparison accepts 0x40 in the second-last byte.
        if (trailer == 0x3acc && !valid) {
            signatureBlock[signatureBlock.length - 2] = (byte)0x40;
            valid = Arrays.areEqual(signatureBlock, block);
        }

        clearBlock(this.signatureBlock);
        clearBlock(block);

        return valid;
    }

    @Override
    public byte[] generateSignature() throws InvalidCipherTextException {
        return getRecoveredMessage();
    }

    @Override
    public void reset() {
        digest.reset();
    }

    public byte[] getRecoveredMessage() throws InvalidCipherTextException {
        addTrailer(trailer);

        BigInteger n = keyParameters.modulus;
        BigInteger m = new BigInteger(1, cipher.processBlock(signatureBlock, 0, signatureBlock.length));
        clearBlock(this.signatureBlock);

        // Example: if m is n minus 5, the result is 5, padded with leading zeros to the modulus
        // byte length.
        BigInteger i = m.min(n.subtract(m));
        return BigIntegers.asUnsignedByteArray(BigIntegers.byteLength(keyParameters.modulus), i);
    }
}
