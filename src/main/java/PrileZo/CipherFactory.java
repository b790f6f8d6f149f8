package PrileZo;

import java.math.BigInteger;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * The crypto library's factory of hashes and random sources (from the current CryptoProvider) and
 * its byte helpers, with the DER coding of an (r, s) signature pair.
 */
public class CipherFactory {
    /** A hash by name ("SHA512", "SHA1", "MD5", "KECCAK224", ...). */
    public static BufferedTransform createHash(String name) {
        if (name.replace("-", "").equalsIgnoreCase("KECCAK224")) return new Keccak224Digest();
        return CryptoProvider.getProvider().createHash(name);
    }

    public static BufferedTransform newDigest(String name) {
        return createHash(name);
    }

    public static BufferedTransform createDigest(String name) {
        return createHash(name);
    }

    /** The hash completed by the transform's last final block. */
    public static byte[] finish(BufferedTransform transform) {
        return transform.getResult();
    }

    public static byte[] finishHash(BufferedTransform transform) {
        return transform.getResult();
    }

    public static RandomSource getRandom() {
        return CryptoProvider.getProvider().createRandom(null);
    }

    public static void nextBytes(RandomSource random, byte[] bytes) {
        random.nextBytes(bytes);
    }

    public static void randomBytes(byte[] bytes) {
        getRandom().nextBytes(bytes);
    }

    public static byte[] dropFirst(byte[] data) {
        return Arrays.copyOfRange(data, 1, data.length);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** Reads a DER SEQUENCE of two INTEGERs into the pair; false when the data is no such thing. */
    public static boolean splitEncoded(byte[] encoded, PointPair pair) {
        try {
            ASN1Sequence sequence = ASN1Sequence.getInstance(encoded);
            if (sequence.size() != 2 || !Arrays.equals(sequence.getEncoded("DER"), encoded)) return false;
            pair.first = ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue().toByteArray();
            pair.second = ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue().toByteArray();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean splitHalves(byte[] encoded, HalfPair pair) {
        return splitEncoded(encoded, pair);
    }

    /** The DER SEQUENCE of two unsigned big-endian INTEGERs. */
    public static byte[] joinHalves(byte[] first, byte[] second) {
        try {
            return new DERSequence(new ASN1Integer[] {
                new ASN1Integer(new BigInteger(1, first)), new ASN1Integer(new BigInteger(1, second))}).getEncoded("DER");
        } catch (java.io.IOException e) {
            throw new CryptoException(e.getMessage());
        }
    }

    /** A block cipher ("3des", "rc2") for the PKCS#12 readers. */
    static BlockCipher create(String name) {
        return new BlockCipher(name);
    }

    static BlockCipher createCipher(String name) {
        return create(name);
    }

    static void setMode(BlockCipher cipher, int mode) {
        cipher.mode = mode;
    }

    static void setPadding(BlockCipher cipher, int padding) {
        cipher.padding = padding;
    }

    static void setKeyBits(BlockCipher cipher, int bits) {
        cipher.keyBits = bits;
    }
}
