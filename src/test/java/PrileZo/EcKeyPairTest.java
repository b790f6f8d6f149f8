/*
 * Checks the elliptic-curve engine against the JDK's own providers. JDK keys become EcKeyPair
 * objects by copying their raw private bytes, after which public keys, ECDSA and EdDSA signatures,
 * and ECDH, X25519 and X448 secrets must match the JDK's in both directions. Curve ids with no JDK
 * key to compare against are checked by signing, verifying and point encoding alone. FIPS mode is
 * switched on in one test and restored in a finally block, and FixedBigInteger arithmetic is
 * compared with BigInteger.
 */
package PrileZo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.EdDSAParameterSpec;
import java.util.Arrays;
import javax.crypto.KeyAgreement;
import org.junit.jupiter.api.Test;

/** The EC engine (EcKeyPair, EdDsaSigner, FixedBigInteger) checked against the JDK's curves. */
class EcKeyPairTest {
    private static final byte[] DATA = "the data to sign".getBytes(StandardCharsets.UTF_8);

    /**
     * A null curve leaves the generator at its default, as Ed25519, Ed448, X25519 and X448 take no
     * curve spec.
     */
    private static KeyPair jdkPair(String algorithm, String curve) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        if (curve != null) generator.initialize(new ECGenParameterSpec(curve));
        return generator.generateKeyPair();
    }

    /**
     * The JDK's encoded keys end with the raw key bytes, so the last length bytes are the key; for
     * Ed448 that is 57 bytes.
     */
    private static byte[] tail(byte[] encoded, int length) {
        return Arrays.copyOfRange(encoded, encoded.length - length, encoded.length);
    }

    /**
     * Curves that use encoded keys take the private key as raw bytes in encodedPrivateKey, the
     * others take the scalar in privateKey; computePublicKey then fills the public fields from
     * whichever was set.
     */
    private static EcKeyPair keyOf(int curveId, byte[] privateKey) {
        EcKeyPair key = new EcKeyPair();
        key.curveId = curveId;
        if (key.usesEncodedKeys()) key.encodedPrivateKey = privateKey;
        else key.privateKey = privateKey;
        key.computePublicKey();
        return key;
    }

    private static EdDsaSigner signer(EcKeyPair key, int mode) {
        EdDsaSigner signer = new EdDsaSigner();
        signer.setMode(mode);
        signer.setKeyParams(key);
        return signer;
    }

    @Test
    void ecdsaOnP256AgreesWithTheJdkBothWays() throws Exception {
        KeyPair jdk = jdkPair("EC", "secp256r1");
        // Curve id 0 is used here with the JDK's secp256r1 key; the public x coordinate must equal
        // the JDK's when read back as a positive number.
        EcKeyPair key = keyOf(0, CurveParams.unsigned(((ECPrivateKey) jdk.getPrivate()).getS()));
        assertEquals(((ECPublicKey) jdk.getPublic()).getW().getAffineX(), new BigInteger(1, key.publicX));
        // isValid(true) holds for a matching pair; the curve loop below shows it fails when the
        // private key belongs to another pair.
        assertTrue(key.isValid(true));

        // Mode 1 gives a DER-encoded signature, which the JDK's SHA256withECDSA accepts.
        EdDsaSigner der = signer(key, 1);
        Signature check = Signature.getInstance("SHA256withECDSA");
        check.initVerify(jdk.getPublic());
        check.update(DATA);
        assertTrue(check.verify(der.sign(DATA)));

        // Mode 0 gives the raw form: r and s of 32 bytes each on this 256-bit curve, 64 in all,
        // which is the P1363 layout.
        byte[] raw = signer(key, 0).sign(DATA);
        assertEquals(64, raw.length);
        check = Signature.getInstance("SHA256withECDSAinP1363Format");
        check.initVerify(jdk.getPublic());
        check.update(DATA);
        assertTrue(check.verify(raw));

        Signature jdkSign = Signature.getInstance("SHA256withECDSA");
        jdkSign.initSign(jdk.getPrivate());
        jdkSign.update(DATA);
        byte[] jdkSignature = jdkSign.sign();
        assertTrue(der.verify(DATA, jdkSignature));
        assertFalse(der.verify("other data".getBytes(StandardCharsets.UTF_8), jdkSignature));
    }

    @Test
    void curvesTheJdkLacksSignVerifyAndCodePoints() {
        for (int curveId : new int[] {10, 7, 14, 21}) {
            EcKeyPair key = EcKeyPair.generateKeyPair(curveId);
            assertTrue(key.isValid(true), EcKeyPair.getCurveNameById(curveId));
            EdDsaSigner signer = signer(key, 1);
            byte[] signature = signer.sign(DATA);
            assertTrue(signer.verify(DATA, signature));
            assertFalse(signer.verify(Arrays.copyOf(DATA, 3), signature));

            EcKeyPair copy = new EcKeyPair();
            copy.curveId = curveId;
            // The copy holds only the curve id, so publicY can only come from decoding the encoded
            // point.
            copy.decodePoint(key.encodePoint(true));
            assertArrayEquals(key.publicY, copy.publicY);
            // A private key from a fresh pair does not belong to the decoded public point, so the
            // pair must be rejected.
            copy.privateKey = EcKeyPair.generateKeyPair(curveId).privateKey;
            assertFalse(copy.isValid(true));
        }
    }

    @Test
    void ecdhSharedSecretMatchesTheJdk() throws Exception {
        KeyPair mine = jdkPair("EC", "secp384r1");
        KeyPair theirs = jdkPair("EC", "secp384r1");
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(mine.getPrivate());
        agreement.doPhase(theirs.getPublic(), true);

        EcKeyPair peer = new EcKeyPair();
        peer.curveId = 1;
        peer.publicX = CurveParams.unsigned(((ECPublicKey) theirs.getPublic()).getW().getAffineX());
        peer.publicY = CurveParams.unsigned(((ECPublicKey) theirs.getPublic()).getW().getAffineY());
        byte[] scalar = CurveParams.unsigned(((ECPrivateKey) mine.getPrivate()).getS());
        // derivePublicKey with a peer's point returns the ECDH secret for curve id 1, equal to the
        // JDK's secp384r1 result.
        assertArrayEquals(agreement.generateSecret(), EdDsaSigner.derivePublicKey(scalar, peer, false));
        // cofactor multiplication takes the scalar times the cofactor
        peer.getCurveParams().cofactor = 2;
        // Shifting left by one doubles the scalar, e.g. k = 5 gives 10, so with the cofactor set
        // to 2 the cofactor form must give the same result as twice the scalar.
        byte[] twice = CurveParams.unsigned(new BigInteger(1, scalar).shiftLeft(1));
        assertArrayEquals(EdDsaSigner.derivePublicKey(twice, peer, false), EdDsaSigner.derivePublicKey(scalar, peer, true));
    }

    /**
     * A null spec gives plain EdDSA; otherwise the spec brings the context and whether the data is
     * a prehash.
     */
    private static byte[] jdkEdSign(KeyPair jdk, String algorithm, EdDSAParameterSpec spec) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(jdk.getPrivate());
        if (spec != null) signature.setParameter(spec);
        signature.update(DATA);
        return signature.sign();
    }

    @Test
    void ed25519AndEd448SignaturesAreTheJdksWithContextAndPrehash() throws Exception {
        byte[] context = "ctx".getBytes(StandardCharsets.UTF_8);
        for (String algorithm : new String[] {"Ed25519", "Ed448"}) {
            boolean ed448 = algorithm.equals("Ed448");
            // Ed448 keys are 57 bytes and Ed25519 keys 32, per RFC 8032.
            int size = ed448 ? 57 : 32;
            KeyPair jdk = jdkPair(algorithm, null);
            EcKeyPair key = keyOf(ed448 ? 4 : 3, tail(jdk.getPrivate().getEncoded(), size));
            assertArrayEquals(tail(jdk.getPublic().getEncoded(), size), key.encodedPublicKey);
            EdDsaSigner signer = signer(key, 0);

            byte[] plain = signer.sign(DATA);
            // EdDSA signatures are deterministic, so the bytes must equal the JDK's exactly, not
            // just verify.
            assertArrayEquals(jdkEdSign(jdk, algorithm, null), plain);
            assertTrue(signer.verify(DATA, plain));
            plain[5] ^= 1;
            assertFalse(signer.verify(DATA, plain));

            byte[] withContext = jdkEdSign(jdk, algorithm, new EdDSAParameterSpec(false, context));
            assertArrayEquals(withContext, signer.signDispatch(DATA, false, context));
            assertTrue(signer.verifyDispatch(DATA, withContext, false, context));
            assertFalse(signer.verifyDispatch(DATA, withContext, false, "other".getBytes(StandardCharsets.UTF_8)));

            // Prehashed variants sign a digest, 64 bytes of SHAKE256 for Ed448ph and SHA-512 for
            // Ed25519ph, so signDispatch gets the digest while the JDK hashes DATA itself.
            byte[] digest = ed448 ? new Shake256() {{ init(512); }}.process(DATA) : MessageDigest.getInstance("SHA-512").digest(DATA);
            byte[] prehashed = jdkEdSign(jdk, algorithm, new EdDSAParameterSpec(true, context));
            assertArrayEquals(prehashed, signer.signDispatch(digest, true, context));
            assertTrue(signer.verifyDispatch(digest, prehashed, true, context));
        }
    }

    @Test
    void x25519AndX448AgreeWithTheJdk() throws Exception {
        for (String algorithm : new String[] {"X25519", "X448"}) {
            // X448 keys are 56 bytes, one less than Ed448's 57; X25519 keys are 32.
            int size = algorithm.equals("X448") ? 56 : 32;
            KeyPair mine = jdkPair(algorithm, null);
            KeyPair theirs = jdkPair(algorithm, null);
            EcKeyPair key = keyOf(size == 56 ? 6 : 5, tail(mine.getPrivate().getEncoded(), size));
            assertArrayEquals(tail(mine.getPublic().getEncoded(), size), key.encodedPublicKey);

            EcKeyPair peer = new EcKeyPair();
            peer.curveId = key.curveId;
            peer.encodedPublicKey = tail(theirs.getPublic().getEncoded(), size);
            KeyAgreement agreement = KeyAgreement.getInstance(algorithm);
            agreement.init(mine.getPrivate());
            agreement.doPhase(theirs.getPublic(), true);
            assertArrayEquals(agreement.generateSecret(), EdDsaSigner.derivePublicKey(key.encodedPrivateKey, peer, false));
            assertTrue(EcKeyPair.generateKeyPair(key.curveId).isValid(true));
        }
    }

    @Test
    void ed448IsRefusedInFipsMode() {
        // The mode set here outlives the FipsMode object, so it is switched back in the finally
        // block or later tests would run under it.
        new FipsMode(null).config("UseFIPSCompliantAPI=true");
        try {
            assertThrows(KeyStoreException.class, () -> EcKeyPair.generateKeyPair(4));
        } finally {
            new FipsMode(null).config("UseFIPSCompliantAPI=false");
        }
    }

    @Test
    void bitLengthOfAnUntrimmedValueCountsItsBits() {
        FixedBigInteger value = new FixedBigInteger(5);
        // A length of 2 leaves a zero word above the value 5; bitLength must still give 3, since 5
        // is binary 101.
        value.length = 2;
        assertEquals(3, FixedBigInteger.bitLength(value));
    }

    private static FixedBigInteger fixed(BigInteger value) {
        FixedBigInteger x = new FixedBigInteger();
        FixedBigInteger.fromBytes(CurveParams.unsigned(value), x);
        return x;
    }

    @Test
    void fixedBigIntegerAddsShiftsAndDividesAsBigInteger() {
        // Adding 1 to 0x5_00000003_ffffffff carries out of the low 32 bits, giving
        // 0x5_00000004_00000000. The target starts as 7 shifted left by 96, larger than the
        // result, so the check also shows addWord replaces its old content.
        BigInteger value = new BigInteger("500000003ffffffff", 16);
        FixedBigInteger sum = fixed(BigInteger.valueOf(7).shiftLeft(96));
        FixedBigInteger.addWord(fixed(value), 1, sum);
        assertEquals(value.add(BigInteger.ONE), CurveMath.big(sum));

        // Each pair is a value and a shift; all three results are 0, including shifts of 33 and 32
        // past a 32-bit boundary, so both the value and a bit length of 0 must come out.
        for (int[] shift : new int[][] {{1, 1}, {1, 33}, {0x12345678, 32}}) {
            FixedBigInteger x = new FixedBigInteger(shift[0]);
            FixedBigInteger.shiftRight(x, shift[1]);
            assertEquals(BigInteger.valueOf(shift[0]).shiftRight(shift[1]), CurveMath.big(x), shift[0] + " >> " + shift[1]);
            assertEquals(BigInteger.valueOf(shift[0]).shiftRight(shift[1]).bitLength(), FixedBigInteger.bitLength(x));
        }

        FixedBigInteger remainder = new FixedBigInteger();
        // The remainder starts negative; 100 = 14 * 7 + 2, so it must come back as a positive 2.
        remainder.positive = false;
        FixedBigInteger.divide(fixed(BigInteger.valueOf(100)), fixed(BigInteger.valueOf(7)), remainder);
        assertEquals(BigInteger.TWO, CurveMath.big(remainder));
    }
}
