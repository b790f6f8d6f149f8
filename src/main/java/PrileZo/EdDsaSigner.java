/*
 * Signs and verifies data with the key pair held in keyParams, and chooses between two schemes by
 * the curve that key reports. Edwards keys go through signDispatch and verifyDispatch to the pure,
 * context (ctx) or prehash (ph) variants of Ed25519 (SHA-512) and Ed448 (SHAKE), built on
 * EdFieldOps. Other keys get an (r, s) signature from signInternal and verifyInternal, using r =
 * x(kG) mod n and s = k^-1(e + d·r) mod n with FixedBigInteger arithmetic and CurveMath ladders.
 * keyParams is the shared state: setKeyParams copies validated parameters into it, exportKeyParams
 * may replace it with a generated pair, and each signing call reads it at call time.
 * derivePublicKey is a static point-times-scalar helper that does not touch any instance.
 */
package PrileZo;

public class EdDsaSigner extends SignerBase {

    /**
     * The four public entry points pass this zero-length context, so an Edwards call through them
     * never carries a context. With no context, signDispatch and verifyDispatch pick the plain
     * Ed25519 routine over the ctx one.
     */
    private static byte[] EMPTY_CONTEXT = new byte[0];

    /**
     * Single key pair that every sign and verify call reads. setKeyParams copies into this object
     * in place, while exportKeyParams may swap in a new instance.
     */
    private EcKeyPair keyParams = new EcKeyPair();
    /**
     * Read only by signInternal. 0 gives plain r||s concatenation and any other value uses
     * CipherFactory.joinHalves. The value 1, together with cofactorFlag, also switches message
     * reduction from bit truncation to reduction modulo the order.
     */
    private int mode = 0;
    /**
     * Passed to EcKeyPair.isValid by setKeyParams and validateKey, so one flag controls both the
     * import check and the per-call check.
     */
    private boolean validateCurve = false;
    /**
     * Chooses how the message integer is reduced. signInternal uses it only when mode is 1, and
     * verifyInternal only when the signature was split in the middle rather than parsed by
     * splitHalves.
     */
    private boolean cofactorFlag = false;
    private int format = 0;
    private int version = 0;
    private int keyBits = 256;
    private int reserved = 0;
    private int encodingLength = 2;
    private int keyCode = 0;
    private boolean hashed = false;
    private boolean strictDecode = true;
    private boolean legacy = false;
    private boolean checkedKey = false;

    // DOM2 prefixes for Ed25519
    private static final byte[] DOM_PREFIX_ED25519 = new byte[]{ 'S', 'i', 'g', 'E', 'd', '2', '5', '5', '1', '9', ' ', 'n', 'o', ' ', 'E', 'd', '2', '5', '5', '1', '9', ' ', 'c', 'o', 'l', 'l', 'i', 's', 'i', 'o', 'n', 's', 0 };
    /**
     * Same tag as the line above, but the last byte is 1 instead of 0. That single byte makes
     * every hash of the ph variant differ from the ctx variant, so a signature made with one does
     * not check under the other.
     */
    private static final byte[] DOM_PREFIX_ED25519_PH = new byte[]{ 'S', 'i', 'g', 'E', 'd', '2', '5', '5', '1', '9', ' ', 'n', 'o', ' ', 'E', 'd', '2', '5', '5', '1', '9', ' ', 'c', 'o', 'l', 'l', 'i', 's', 'i', 'o', 'n', 's', 1 };

    // DOM4 prefixes for Ed448
    private static final byte[] DOM_PREFIX_ED448 = new byte[]{ 'S', 'i', 'g', 'E', 'd', '4', '4', '8', 0 };
    /**
     * Ed448 counterpart of the tag pair above. The tag is shorter, and its last byte is again 0
     * for plain or context signing and 1 for prehash.
     */
    private static final byte[] DOM_PREFIX_ED448_PH = new byte[]{ 'S', 'i', 'g', 'E', 'd', '4', '4', '8', 1 };

    private static final byte[] derivepk = new byte[]{ 'd', 'e', 'r', 'i', 'v', 'e', 'p', 'k' };
    private static final byte[] signonce = new byte[]{ 's', 'i', 'g', 'n', 'o', 'n', 'c', 'e' };

    /**
     * Sets the encoding and reduction selector used only by signInternal; it has no effect on
     * Edwards signatures.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Writes straight into the held key pair. exportKeyParams uses this curveId when it has to
     * generate a pair.
     */
    public void setCurveId(int curveId) {
        keyParams.curveId = curveId;
    }

    /**
     * Returns the live object rather than a copy, so changes the caller makes to it alter the key
     * that later calls sign with.
     */
    public EcKeyPair getKeyParams() {
        return keyParams;
    }

    /**
     * If no public key is held yet, a pair is generated for the current curveId and replaces
     * keyParams, so later signing uses that new key. The caller always gets a separate EcKeyPair,
     * and copyPrivate is handed to copyFrom to decide whether the private part is included.
     */
    public EcKeyPair exportKeyParams(boolean copyPrivate) throws CryptoException {
        if (!keyParams.hasPublicKey()) {
            keyParams = EcKeyPair.generateKeyPair(keyParams.curveId);
        }
        EcKeyPair copy = new EcKeyPair();
        copy.copyFrom(keyParams, copyPrivate);
        return copy;
    }

    /**
     * Validation runs before copying, so when it throws, the previously held key is left
     * unchanged.
     */
    public void setKeyParams(EcKeyPair params) throws CryptoException {
        if (!params.isValid(validateCurve)) {
            throw new CryptoException("Specified ECC parameters are invalid.");
        }
        keyParams.copyFrom(params, true);
    }

    /**
     * Edwards keys sign the whole message with the pure variant. Other keys first reduce the data
     * with ScalarHasher and then go through signHash, which runs the null and key checks.
     */
    public byte[] sign(byte[] data) throws CryptoException {
        if (keyParams.isEdwards()) {
            return signDispatch(data, false, EMPTY_CONTEXT);
        }
        ScalarHasher hasher = new ScalarHasher();
        return signHash(hasher.hash(data));
    }

    /**
     * Mirrors sign: Edwards keys verify the raw message, and other keys verify the ScalarHasher
     * digest through verifyHash.
     */
    public boolean verify(byte[] data, byte[] signature) throws CryptoException {
        if (keyParams.isEdwards()) {
            return verifyDispatch(data, signature, false, EMPTY_CONTEXT);
        }
        ScalarHasher hasher = new ScalarHasher();
        return verifyHash(hasher.hash(data), signature);
    }

    /**
     * For Edwards keys the input is treated as a prehash (hash=true), so the ph routines insist it
     * is exactly 64 bytes. For other keys the checks run in this order: null hash, missing public
     * coordinates, then missing private key, each before any arithmetic.
     */
    public byte[] signHash(byte[] hash) throws CryptoException {
        if (keyParams.isEdwards()) {
            return signDispatch(hash, true, EMPTY_CONTEXT);
        }
        if (hash == null) {
            throw new NullParameterException("rgbHash");
        }
        if (keyParams.publicX == null || keyParams.publicY == null) {
            throw new CryptoException("Specified ECC parameters are invalid.");
        }
        if (keyParams.privateKey == null) {
            throw new CryptoException("Cannot sign without a private key.");
        }
        return signInternal(hash);
    }

    /**
     * The null checks on hash and signature apply only to the non-Edwards path. The Edwards branch
     * hands both straight to verifyDispatch.
     */
    public boolean verifyHash(byte[] hash, byte[] signature) throws CryptoException {
        if (keyParams.isEdwards()) {
            return verifyDispatch(hash, signature, true, EMPTY_CONTEXT);
        }
        if (hash == null) {
            throw new NullParameterException("rgbHash");
        }
        if (signature == null) {
            throw new NullParameterException("rgbSignature");
        }
        if (keyParams.publicX == null || keyParams.publicY == null) {
            throw new CryptoException("Specified ECC parameters are invalid.");
        }
        return verifyInternal(hash, signature);
    }

    /**
     * Runs two checks and throws rather than returning false: the curve parameters must exist and
     * be self-consistent, and the key must pass isValid under validateCurve.
     */
    private void validateKey() throws CryptoException {
        if (keyParams.getCurveParams() == null || !keyParams.getCurveParams().isConsistent()) {
            throw new CryptoException("Invalid curve parameters");
        }
        if (!keyParams.isValid(validateCurve)) {
            throw new CryptoException("The key is invalid");
        }
    }

    /**
     * Produces an (r, s) pair over the held curve. It converts the curve data to FixedBigInteger,
     * reduces the message to fit the order, draws a nonce in [1, n-1], multiplies the generator by
     * it, and combines the results modulo the order n.
     */
    private byte[] signInternal(byte[] data) throws CryptoException {
        CurveParams curve = keyParams.getCurveParams();
        byte[] order = curve.order;
        byte[] prime = curve.prime;
        byte[] privateKey = keyParams.privateKey;
        byte[] curveA = curve.curveA;
        byte[] curveB = curve.curveB;
        byte[] genX = curve.genX;
        byte[] genY = curve.genY;
        int coordMode = curve.coordMode;
        int fieldKind = curve.fieldKind;
        // All seven arrays must be present and non-empty. This is checked before validateKey, so
        // missing material is reported as "Bad key material." rather than as an invalid curve.
        if (order == null || order.length == 0 ||
            prime == null || prime.length == 0 ||
            privateKey == null || privateKey.length == 0 ||
            curveA == null || curveA.length == 0 ||
            curveB == null || curveB.length == 0 ||
            genX == null || genX.length == 0 ||
            genY == null || genY.length == 0) {
            throw new CryptoException("Bad key material.");
        }
        validateKey();
        FixedBigInteger msg = new FixedBigInteger();
        FixedBigInteger gX = new FixedBigInteger();
        FixedBigInteger gY = new FixedBigInteger();
        FixedBigInteger cA = new FixedBigInteger();
        FixedBigInteger cB = new FixedBigInteger();
        FixedBigInteger orderN = new FixedBigInteger();
        FixedBigInteger primeP = new FixedBigInteger();
        FixedBigInteger privKey = new FixedBigInteger();
        FixedBigInteger r = new FixedBigInteger();
        FixedBigInteger s = new FixedBigInteger();
        FixedBigInteger pointX = new FixedBigInteger();
        FixedBigInteger pointY = new FixedBigInteger();
        FixedBigInteger nonce = new FixedBigInteger();
        FixedBigInteger nonceInv = new FixedBigInteger();
        FixedBigInteger temp = new FixedBigInteger();
        // The prime and order are read directly as integers. The generator and curve coefficients
        // go through decodeElement relative to the prime.
        FixedBigInteger.fromBytesRange(prime, 0, prime.length, primeP);
        FixedBigInteger.fromBytesRange(order, 0, order.length, orderN);
        CurveParams.decodeElement(genX, primeP, gX);
        CurveParams.decodeElement(genY, primeP, gY);
        CurveParams.decodeElement(curveA, primeP, cA);
        CurveParams.decodeElement(curveB, primeP, cB);
        // Byte width of the order, which sets the nonce size and the width of each signature half.
        // Example: a 256-bit order gives (256+7)>>3 = 32, and a 521-bit order gives 66.
        int orderBytes = ((FixedBigInteger.bitLength(orderN) + 7) >> 3);
        FixedBigInteger.fromBytesRange(data, 0, data.length, msg);
        FixedBigInteger.fromBytesRange(privateKey, 0, privateKey.length, privKey);
        // Reduction modulo n is used only when mode is 1 and cofactorFlag is set, and only if e is
        // strictly greater than n. divide leaves the remainder in its third argument, which is
        // then copied back into msg.
        if (mode == 1 && cofactorFlag) {
            if (FixedBigInteger.isGreater(msg, orderN)) {
                FixedBigInteger.divide(msg, orderN, temp);
                FixedBigInteger.copyFrom(msg, temp);
            }
        } else {
            // Otherwise e keeps only its leftmost bits. Example: a 64-byte input with a 256-bit
            // order gives shift = 512 - 256 = 256, so the low 256 bits are dropped. A 32-byte
            // input gives shift 0, and a shorter input gives a negative shift; both leave msg
            // unchanged.
            int shift = (data.length << 3) - FixedBigInteger.bitLength(orderN);
            if (shift > 0) {
                FixedBigInteger.shiftRight(msg, shift);
            }
        }
        // Repeats until r is non-zero; a zero r would make s independent of the private key.
        while (true) {
            // Rounds the order bytes up to 32-bit words. Example: 32 bytes gives 8 words and 66
            // bytes gives 17.
            int nWords = (orderBytes + 3) >> 2;
            FixedBigInteger.readWords(nonce, nWords);
            // The nonce is reduced modulo n. A zero remainder is replaced by 0 + 1, so the nonce
            // always lies in [1, n-1].
            FixedBigInteger.divide(nonce, orderN, temp);
            if (FixedBigInteger.isZero(temp)) {
                FixedBigInteger.addWord(temp, 1, nonce);
            } else {
                FixedBigInteger.copyFrom(nonce, temp);
            }
            // PRIME_FIELD uses the prime ladder. fieldKind 24578 uses the binary ladder, which
            // also takes coefficient b. Any other kind throws on the first pass of the loop.
            if (fieldKind == CurveParams.PRIME_FIELD) {
                CurveMath.ladderPrime(gX, gY, primeP, cA, nonce, coordMode, pointX, pointY);
            } else if (fieldKind == 24578) {
                CurveMath.ladderBinary(gX, gY, cA, cB, primeP, nonce, coordMode, pointX, pointY);
            } else {
                throw new CryptoException("Unsupported field");
            }
            // r is the x coordinate of nonce·G reduced modulo n.
            FixedBigInteger.divide(pointX, orderN, r);
            if (!FixedBigInteger.isZero(r)) {
                break;
            }
        }
        // pointX and pointY are no longer needed after the ladder, so they serve as scratch for s
        // = k^-1 · (d·r + e) mod n. temp is scratch for the inverse.
        FixedBigInteger.modInverse(nonce, orderN, temp, nonceInv);
        FixedBigInteger.multiply(privKey, r, pointY);
        FixedBigInteger.add(pointY, msg, pointX);
        FixedBigInteger.multiply(pointX, nonceInv, pointY);
        FixedBigInteger.divide(pointY, orderN, s);
        // Both halves are padded to orderBytes, so the halves have equal width. Example: with a
        // 32-byte order, mode 0 returns exactly 64 bytes.
        byte[] rBytes = CurveMath.toBytes(r, orderBytes);
        byte[] sBytes = CurveMath.toBytes(s, orderBytes);
        byte[] result;
        // Mode 0 concatenates raw r||s; any other mode lets CipherFactory.joinHalves build the
        // encoding.
        if (mode == 0) {
            result = new byte[rBytes.length + sBytes.length];
            System.arraycopy(rBytes, 0, result, 0, rBytes.length);
            System.arraycopy(sBytes, 0, result, rBytes.length, sBytes.length);
        } else {
            result = CipherFactory.joinHalves(rBytes, sBytes);
        }
        return result;
    }

    /**
     * Checks an (r, s) signature by rebuilding u1·G + u2·Q and comparing its x coordinate, reduced
     * modulo n, with r. The key is validated first, before the signature format is examined.
     */
    private boolean verifyInternal(byte[] data, byte[] signature) throws CryptoException {
        CurveParams curve = keyParams.getCurveParams();
        validateKey();
        HalfPair halves = new HalfPair();
        // When splitHalves does not parse the signature, it is cut in the middle and s gets the
        // extra byte of an odd length. Example: 65 bytes becomes 32 for r and 33 for s. Only an
        // empty signature gives secondLength 0 and is rejected here.
        boolean legacyMode = CipherFactory.splitHalves(signature, halves);
        if (!legacyMode) {
            int firstLength = signature.length >> 1;
            int secondLength = signature.length - firstLength;
            if (secondLength <= 0) {
                return false;
            }
            halves.first = new byte[firstLength];
            halves.second = new byte[secondLength];
            System.arraycopy(signature, 0, halves.first, 0, firstLength);
            System.arraycopy(signature, firstLength, halves.second, 0, secondLength);
        }
        byte[] order = curve.order;
        byte[] prime = curve.prime;
        byte[] curveA = curve.curveA;
        byte[] curveB = curve.curveB;
        byte[] genX = curve.genX;
        byte[] genY = curve.genY;
        byte[] publicX = keyParams.publicX;
        byte[] publicY = keyParams.publicY;
        int coordMode = curve.coordMode;
        int fieldKind = curve.fieldKind;
        // Same presence rule as signInternal, with the public coordinates in place of the private
        // key.
        if (order == null || order.length == 0 ||
            prime == null || prime.length == 0 ||
            curveA == null || curveA.length == 0 ||
            curveB == null || curveB.length == 0 ||
            genX == null || genX.length == 0 ||
            genY == null || genY.length == 0 ||
            publicX == null || publicX.length == 0 ||
            publicY == null || publicY.length == 0) {
            throw new CryptoException("Bad key material.");
        }
        FixedBigInteger msg = new FixedBigInteger();
        FixedBigInteger gX = new FixedBigInteger();
        FixedBigInteger gY = new FixedBigInteger();
        FixedBigInteger cA = new FixedBigInteger();
        FixedBigInteger cB = new FixedBigInteger();
        FixedBigInteger orderN = new FixedBigInteger();
        FixedBigInteger primeP = new FixedBigInteger();
        FixedBigInteger pubX = new FixedBigInteger();
        FixedBigInteger pubY = new FixedBigInteger();
        FixedBigInteger r = new FixedBigInteger();
        FixedBigInteger s = new FixedBigInteger();
        FixedBigInteger w = new FixedBigInteger();
        FixedBigInteger pt1X = new FixedBigInteger();
        FixedBigInteger pt1Y = new FixedBigInteger();
        FixedBigInteger pt2X = new FixedBigInteger();
        FixedBigInteger pt2Y = new FixedBigInteger();
        FixedBigInteger u1 = new FixedBigInteger();
        FixedBigInteger u2 = new FixedBigInteger();
        FixedBigInteger temp = new FixedBigInteger();
        FixedBigInteger.fromBytesRange(prime, 0, prime.length, primeP);
        FixedBigInteger.fromBytesRange(order, 0, order.length, orderN);
        CurveParams.decodeElement(genX, primeP, gX);
        CurveParams.decodeElement(genY, primeP, gY);
        CurveParams.decodeElement(curveA, primeP, cA);
        CurveParams.decodeElement(curveB, primeP, cB);
        // Public coordinates wider than the prime fail the check instead of throwing. Example:
        // with a 256-bit prime, primeBytes is 32, and a 33-byte coordinate returns false.
        int primeBytes = ((FixedBigInteger.bitLength(primeP) + 7) >> 3);
        if (publicX.length > primeBytes || publicY.length > primeBytes) {
            return false;
        }
        CurveParams.decodeElement(publicX, primeP, pubX);
        CurveParams.decodeElement(publicY, primeP, pubY);
        FixedBigInteger.fromBytesRange(data, 0, data.length, msg);
        FixedBigInteger.fromBytesRange(halves.first, 0, halves.first.length, r);
        FixedBigInteger.fromBytesRange(halves.second, 0, halves.second.length, s);
        // Here the choice follows how the signature was split, not mode. Middle-split signatures
        // with cofactorFlag reduce e modulo n, and every other case truncates bits the same way as
        // signInternal.
        if (!legacyMode && cofactorFlag) {
            if (FixedBigInteger.isGreater(msg, orderN)) {
                FixedBigInteger.divide(msg, orderN, temp);
                FixedBigInteger.copyFrom(msg, temp);
            }
        } else {
            int shift = (data.length << 3) - FixedBigInteger.bitLength(orderN);
            if (shift > 0) {
                FixedBigInteger.shiftRight(msg, shift);
            }
        }
        // isGreater is strict, so r and s fail only when zero or above n.
        if (FixedBigInteger.isGreater(r, orderN) ||
            FixedBigInteger.isGreater(s, orderN) ||
            FixedBigInteger.isZero(r) ||
            FixedBigInteger.isZero(s)) {
            return false;
        }
        // w = s^-1 mod n, u1 = e·w mod n and u2 = r·w mod n. These are the two scalars applied to
        // the generator and to the public point.
        FixedBigInteger.modInverse(s, orderN, temp, w);
        FixedBigInteger.multiply(w, msg, temp);
        FixedBigInteger.divide(temp, orderN, u1);
        FixedBigInteger.multiply(w, r, temp);
        FixedBigInteger.divide(temp, orderN, u2);
        if (fieldKind == CurveParams.PRIME_FIELD) {
            CurveMath.ladderPrime(gX, gY, primeP, cA, u1, coordMode, pt1X, pt1Y);
            CurveMath.ladderPrime(pubX, pubY, primeP, cA, u2, coordMode, pt2X, pt2Y);
            // The combined point is written into gX and gY, overwriting the decoded generator,
            // which is no longer needed at this point.
            CurveMath.combinePrime(pt1X, pt1Y, pt2X, pt2Y, primeP, cA, coordMode, gX, gY);
        } else if (fieldKind == 24578) {
            CurveMath.ladderBinary(gX, gY, cA, cB, primeP, u1, coordMode, pt1X, pt1Y);
            CurveMath.ladderBinary(pubX, pubY, cA, cB, primeP, u2, coordMode, pt2X, pt2Y);
            CurveMath.combineBinary(pt1X, pt1Y, pt2X, pt2Y, cA, primeP, coordMode, gX, gY);
        } else {
            throw new CryptoException("Unsupported field");
        }
        // An empty x from the combine step makes the check fail before any comparison.
        if (gX.length == 0) {
            return false;
        }
        // Accepts only when the combined x reduced modulo n equals r exactly.
        FixedBigInteger.divide(gX, orderN, temp);
        return FixedBigInteger.hasSameValue(temp, r);
    }

    /**
     * Multiplies a point by a scalar and returns only the x coordinate as bytes. X25519 and X448
     * keys use encodedPublicKey and give fixed 32- and 56-byte outputs, ignoring cofactorMul.
     * Other curves run a ladder on publicX and publicY. Unlike sign and verify, this path reads
     * the curve coefficients with fromBytesRange, not decodeElement.
     */
    public static byte[] derivePublicKey(byte[] scalar, EcKeyPair keyPair, boolean cofactorMul) throws CryptoException {
        byte[] output;
        if (keyPair.isX25519()) {
            output = new byte[32];
            EdFieldOps.x25519Scalar(scalar, keyPair.encodedPublicKey, output);
            return output;
        }
        if (keyPair.isX448()) {
            output = new byte[56];
            EdFieldOps.x448Scalar(scalar, keyPair.encodedPublicKey, output);
            return output;
        }
        CurveParams curve = keyPair.getCurveParams();
        byte[] pubX = keyPair.publicX;
        byte[] pubY = keyPair.publicY;
        byte[] order = curve.order;
        byte[] prime = curve.prime;
        byte[] curveA = curve.curveA;
        byte[] curveB = curve.curveB;
        int coordMode = curve.coordMode;
        int fieldKind = curve.fieldKind;
        FixedBigInteger pointX = new FixedBigInteger();
        FixedBigInteger pointY = new FixedBigInteger();
        FixedBigInteger cA = new FixedBigInteger();
        FixedBigInteger cB = new FixedBigInteger();
        FixedBigInteger orderN = new FixedBigInteger();
        FixedBigInteger primeP = new FixedBigInteger();
        FixedBigInteger scalarN = new FixedBigInteger();
        FixedBigInteger outX = new FixedBigInteger();
        FixedBigInteger outY = new FixedBigInteger();
        FixedBigInteger.fromBytesRange(pubX, 0, pubX.length, pointX);
        FixedBigInteger.fromBytesRange(pubY, 0, pubY.length, pointY);
        FixedBigInteger.fromBytesRange(order, 0, order.length, orderN);
        FixedBigInteger.fromBytesRange(scalar, 0, scalar.length, scalarN);
        FixedBigInteger.fromBytesRange(prime, 0, prime.length, primeP);
        FixedBigInteger.fromBytesRange(curveA, 0, curveA.length, cA);
        FixedBigInteger.fromBytesRange(curveB, 0, curveB.length, cB);
        // Multiplies the scalar by the cofactor through repeated addition of the saved copy.
        // Example: cofactor 4 adds the original three more times, giving 4·scalar. A cofactor of 1
        // or less leaves it unchanged.
        if (cofactorMul && curve.cofactor > 1) {
            FixedBigInteger temp = new FixedBigInteger();
            FixedBigInteger.copyFrom(temp, scalarN);
            for (int iter = 1; iter < curve.cofactor; iter++) {
                FixedBigInteger.add(scalarN, temp, scalarN);
            }
        }
        if (fieldKind == CurveParams.PRIME_FIELD) {
            CurveMath.ladderPrime(pointX, pointY, primeP, cA, scalarN, coordMode, outX, outY);
        } else if (fieldKind == 24578) {
            CurveMath.ladderBinary(pointX, pointY, cA, cB, primeP, scalarN, coordMode, outX, outY);
        } else {
            throw new CryptoException("Unsupported field");
        }
        // The encoding is outX.length*4 bytes wide, and only its last byteLen bytes are kept.
        // Example: a 521-bit curve has byteLen 66, so a 68-byte encoding loses its 2 leading
        // bytes.
        byte[] encoded = CurveMath.toBytes(outX, outX.length * 4);
        int byteLen = (curve.bitLength() + 7) >>> 3;
        if (encoded.length > byteLen) {
            byte[] trimmed = new byte[byteLen];
            System.arraycopy(encoded, encoded.length - byteLen, trimmed, 0, byteLen);
            return trimmed;
        }
        return encoded;
    }

    // Dispatching sign/verify
    public byte[] signDispatch(byte[] data, boolean hash, byte[] context) throws CryptoException {
        // Picks the Edwards routine from the curve, the hash flag and the context. The routine
        // writes into a signature buffer sized for that curve: 64 bytes for Ed25519 and 114 for
        // Ed448.
        byte[] sig;
        // Both encoded keys must be present and of equal length. The callees further require 32
        // bytes for Ed25519 and 57 for Ed448.
        if (keyParams.encodedPrivateKey == null || keyParams.encodedPublicKey == null || 
            keyParams.encodedPrivateKey.length != keyParams.encodedPublicKey.length) {
            throw new CryptoException("Bad key material.");
        }
        
        // hash=true selects ph with isHash true, so data must be a 64-byte digest. Otherwise a
        // non-empty context selects ctx and an absent or empty one selects pure Ed25519. The ph
        // routine reads context.length, so a null context must not reach it.
        if (keyParams.isEd25519()) {
            sig = new byte[64];
            if (hash) {
                ed25519phSign(data, 0, data.length, true, context, keyParams.encodedPublicKey, keyParams.encodedPrivateKey, sig);
            } else {
                if (context != null && context.length != 0) {
                    ed25519ctxSign(data, 0, data.length, context, keyParams.encodedPublicKey, keyParams.encodedPrivateKey, sig);
                } else {
                    ed25519Sign(data, 0, data.length, keyParams.encodedPublicKey, keyParams.encodedPrivateKey, sig);
                }
            }
        } else if (keyParams.isEd448()) {
            sig = new byte[114];
            if (hash) {
                ed448phSign(data, 0, data.length, true, context, keyParams.encodedPublicKey, keyParams.encodedPrivateKey, sig);
            } else {
                ed448Sign(data, 0, data.length, context, keyParams.encodedPublicKey, keyParams.encodedPrivateKey, sig);
            }
        } else {
            throw new CryptoException("Bad key material.");
        }
        
        return sig;
    }
    
    public boolean verifyDispatch(byte[] data, byte[] signature, boolean hash, byte[] context) throws CryptoException {
        // Bad key, wrong signature size or a non-Edwards curve all return false instead of
        // throwing. As a result the callees' own length exceptions never fire when called from
        // here.
        if (keyParams.encodedPublicKey == null || keyParams.encodedPublicKey.length != keyParams.getEncodedLength()) {
            return false;
        }
        
        if (keyParams.isEd25519()) {
            if (signature.length != 64) {
                return false;
            }
            if (hash) {
                return ed25519phVerify(data, 0, data.length, true, context, keyParams.encodedPublicKey, signature);
            }
            if (context != null && context.length != 0) {
                return ed25519ctxVerify(data, 0, data.length, context, keyParams.encodedPublicKey, signature);
            }
            return ed25519Verify(data, 0, data.length, keyParams.encodedPublicKey, signature);
        } else if (keyParams.isEd448()) {
            if (signature.length != 114) {
                return false;
            }
            if (hash) {
                return ed448phVerify(data, 0, data.length, true, context, keyParams.encodedPublicKey, signature);
            }
            return ed448Verify(data, 0, data.length, context, keyParams.encodedPublicKey, signature);
        } else {
            return false;
        }
    }
    
    // Ed25519 sign
    private static void ed25519Sign(byte[] msg, int off, int len, byte[] pk, byte[] sk, byte[] sig) throws CryptoException {
        // Keys must be exactly 32 bytes. A longer sig buffer is allowed, but only its first 64
        // bytes are written.
        if (sk.length != 32 || pk.length != 32) {
            throw new CryptoException("Bad key parameter length");
        }
        if (sig.length < 64) {
            throw new CryptoException("Bad signature parameter length");
        }
        
        EdPoint R = new EdPoint();
        BufferedTransform sha512 = CipherFactory.createHash("SHA512");
        // h is the 64-byte SHA-512 of the secret key. Its lower half, once clamped, is the signing
        // scalar, and its upper half seeds the nonce.
        byte[] h = sha512.processAll(sk, 0, sk.length);
        
        // Clamping clears the low 3 bits and the top bit and sets bit 254. Example: h[0] = 0x07
        // becomes 0x00, and h[31] = 0xFF becomes 0x7F.
        h[0] &= 0xf8;
        h[31] = (byte)((h[31] & 0x3f) | 0x40);
        
        // The nonce r is SHA-512 of the upper half of h followed by the message, reduced by
        // reduceHash. It depends only on the key and the message.
        sha512.init();
        sha512.transformInto(h, 32, 32, h, 32);
        sha512.transform(msg, off, len);
        byte[] r = CipherFactory.finish(sha512);
        EdFieldOps.reduceHash(r);
        
        // R = r·B is encoded into sig[0..31]. This must happen before the next hash, which reads
        // those bytes.
        EdFieldOps.scalarMulBase(R, r);
        EdFieldOps.encodePoint(sig, R);
        
        // The challenge k is SHA-512 of R, the public key and the message, again reduced by
        // reduceHash.
        sha512.init();
        sha512.transformInto(sig, 0, 32, sig, 0);
        sha512.transformInto(pk, 0, 32, pk, 0);
        sha512.transform(msg, off, len);
        byte[] k = CipherFactory.finish(sha512);
        EdFieldOps.reduceHash(k);
        
        // Combines k, the clamped scalar from h and r into S, written at sig[32..63].
        EdFieldOps.mulAddScalars(sig, 32, k, h, r);
    }
    
    // Ed25519ctx sign
    private static void ed25519ctxSign(byte[] msg, int off, int len, byte[] ctx, byte[] pk, byte[] sk, byte[] sig) throws CryptoException {
        // Same flow as ed25519Sign, except that both hashes are prefixed with the tag, the encoded
        // context length and the context. The context is required here and must be 1 to 255 bytes.
        if (sk.length != 32 || pk.length != 32) {
            throw new CryptoException("Bad key parameter length");
        }
        if (ctx.length == 0 || ctx.length > 255) {
            throw new CryptoException("Bad context parameter length");
        }
        if (sig.length < 64) {
            throw new CryptoException("Bad signature parameter length");
        }
        
        EdPoint R = new EdPoint();
        BufferedTransform sha512 = CipherFactory.createHash("SHA512");
        byte[] h = sha512.process(sk);
        
        // Same clamping as pure Ed25519.
        h[0] &= 0xf8;
        h[31] = (byte)((h[31] & 0x3f) | 0x40);
        
        sha512.init();
        sha512.transformInto(DOM_PREFIX_ED25519, 0, DOM_PREFIX_ED25519.length, DOM_PREFIX_ED25519, 0);
        // The same lenBytes is reused in the second hash, so both hashes see an identical prefix.
        byte[] lenBytes = CharsetUtils.encodeLength(ctx.length);
        sha512.transformInto(lenBytes, 0, lenBytes.length, lenBytes, 0);
        sha512.transformInto(ctx, 0, ctx.length, ctx, 0);
        sha512.transformInto(h, 32, 32, h, 32);
        sha512.transform(msg, off, len);
        byte[] r = CipherFactory.finish(sha512);
        EdFieldOps.reduceHash(r);
        
        EdFieldOps.scalarMulBase(R, r);
        EdFieldOps.encodePoint(sig, R);
        
        // The tag, length and context must be fed again, because init cleared the first hash.
        sha512.init();
        sha512.transformInto(DOM_PREFIX_ED25519, 0, DOM_PREFIX_ED25519.length, DOM_PREFIX_ED25519, 0);
        sha512.transformInto(lenBytes, 0, lenBytes.length, lenBytes, 0);
        sha512.transformInto(ctx, 0, ctx.length, ctx, 0);
        sha512.transformInto(sig, 0, 32, sig, 0);
        sha512.transformInto(pk, 0, 32, pk, 0);
        sha512.transform(msg, off, len);
        byte[] k = CipherFactory.finish(sha512);
        EdFieldOps.reduceHash(k);
        
        EdFieldOps.mulAddScalars(sig, 32, k, h, r);
    }
    
    // Ed25519ph sign
    private static void ed25519phSign(byte[] msg, int off, int len, Boolean isHash, byte[] ctx, byte[] pk, byte[] sk, byte[] sig) throws CryptoException {
        // Unlike ctx signing, an empty context is allowed here (0 to 255 bytes). The message is
        // reduced to a 64-byte digest before signing.
        if (sk.length != 32 || pk.length != 32) {
            throw new CryptoException("Bad key parameter length");
        }
        if (ctx.length > 255) {
            throw new CryptoException("Bad context parameter length");
        }
        if (sig.length < 64) {
            throw new CryptoException("Bad signature parameter length");
        }
        
        EdPoint R = new EdPoint();
        BufferedTransform sha512 = CipherFactory.createHash("SHA512");
        byte[] msgHash;
        
        // A caller-supplied digest must be exactly 64 bytes and is copied out of msg. Otherwise
        // msg is hashed with SHA-512 here.
        if (isHash) {
            if (len != 64) {
                throw new CryptoException("Bad message hash length");
            }
            msgHash = new byte[len];
            System.arraycopy(msg, off, msgHash, 0, len);
        } else {
            msgHash = sha512.processAll(msg, off, len);
            // Resets the hash so the key hash that follows does not include the message.
            sha512.init();
        }
        
        byte[] h = sha512.processAll(sk, 0, sk.length);
        h[0] &= 0xf8;
        h[31] = (byte)((h[31] & 0x3f) | 0x40);
        
        sha512.init();
        // The PH tag is used in both hashes, so these signatures never match pure or ctx ones for
        // the same key and message.
        sha512.transformInto(DOM_PREFIX_ED25519_PH, 0, DOM_PREFIX_ED25519_PH.length, DOM_PREFIX_ED25519_PH, 0);
        byte[] lenBytes = CharsetUtils.encodeLength(ctx.length);
        sha512.transformInto(lenBytes, 0, lenBytes.length, lenBytes, 0);
        sha512.transformInto(ctx, 0, ctx.length, ctx, 0);
        sha512.transformInto(h, 32, 32, h, 32);
        sha512.transform(msgHash, 0, msgHash.length);
        byte[] r = CipherFactory.finish(sha512);
        EdFieldOps.reduceHash(r);
        
        EdFieldOps.scalarMulBase(R, r);
        EdFieldOps.encodePoint(sig, R);
        
        sha512.init();
        sha512.transformInto(DOM_PREFIX_ED25519_PH, 0, DOM_PREFIX_ED25519_PH.length, DOM_PREFIX_ED25519_PH, 0);
        sha512.transformInto(lenBytes, 0, lenBytes.length, lenBytes, 0);
        sha512.transformInto(ctx, 0, ctx.length, ctx, 0);
        sha512.transformInto(sig, 0, 32, sig, 0);
        sha512.transformInto(pk, 0, 32, pk, 0);
        sha512.transform(msgHash, 0, msgHash.length);
        byte[] k = CipherFactory.finish(sha512);
        EdFieldOps.reduceHash(k);
        
        EdFieldOps.mulAddScalars(sig, 32, k, h, r);
    }
    
    // Ed25519 verify
    private static Boolean ed25519Verify(byte[] msg, int off, int len, byte[] pk, byte[] sig) throws CryptoException {
        // Wrong key or signature sizes throw, while malformed content returns false.
        if (pk.length != 32) {
            throw new CryptoException("Bad public key parameter length");
        }
        if (sig.length != 64) {
            throw new CryptoException("Bad signature parameter length");
        }
        
        EdPoint A = new EdPoint();
        EdScratch R = new EdScratch();
        BufferedTransform sha512 = CipherFactory.createHash("SHA512");
        
        // The top three bits of sig[63] must be zero, keeping S below 2^253, and the public key
        // must decode to a valid point.
        if ((sig[63] & 0xe0) != 0 || !EdFieldOps.decodePointValid(A, pk)) {
            return false;
        }
        
        byte[] s = new byte[32];
        System.arraycopy(sig, 32, s, 0, 32);
        
        // The hash object is new, so no init is needed before the first input.
        sha512.transformInto(sig, 0, 32, sig, 0);
        sha512.transformInto(pk, 0, 32, pk, 0);
        sha512.transform(msg, off, len);
        byte[] k = CipherFactory.finish(sha512);
        EdFieldOps.reduceHash(k);
        
        // Combines s and k with the public point A into a point that is compared, once encoded,
        // with the signature's R.
        EdFieldOps.doubleScalarMul(R, k, A, s);
        byte[] encodedR = new byte[32];
        EdFieldOps.encodeScratch(encodedR, R);
        
        // Compares byte by byte with sig[0..31] and returns at the first mismatch.
        for (int i = 0; i < 32; i++) {
            if (encodedR[i] != sig[i]) {
                return false;
            }
        }
        return true;
    }
    
    // Ed25519ctx verify
    private static Boolean ed25519ctxVerify(byte[] msg, int off, int len, byte[] ctx, byte[] pk, byte[] sig) throws CryptoException {
        // Matches ed25519Verify, with the tag, context length and context prefixed to the
        // challenge hash. An empty context throws here.
        if (pk.length != 32) {
            throw new CryptoException("Bad public key parameter length");
        }
        if (sig.length != 64) {
            throw new CryptoException("Bad signature parameter length");
        }
        if (ctx.length == 0 || ctx.length > 255) {
            throw new CryptoException("Bad context parameter length");
        }
        
        EdPoint A = new EdPoint();
        EdScratch R = new EdScratch();
        BufferedTransform sha512 = CipherFactory.createHash("SHA512");
        
        // Signature and key are screened before any hashing.
        if ((sig[63] & 0xe0) != 0 || !EdFieldOps.decodePointValid(A, pk)) {
            return false;
        }
        
        byte[] s = new byte[32];
        System.arraycopy(sig, 32, s, 0, 32);
        
        byte[] lenBytes = CharsetUtils.encodeLength(ctx.length);
        sha512.transformInto(DOM_PREFIX_ED25519, 0, DOM_PREFIX_ED25519.length, DOM_PREFIX_ED25519, 0);
        sha512.transformInto(lenBytes, 0, lenBytes.length, lenBytes, 0);
        sha512.transformInto(ctx, 0, ctx.length, ctx, 0);
        sha512.transformInto(sig, 0, 32, sig, 0);
        sha512.transformInto(pk, 0, 32, pk, 0);
        sha512.transform(msg, off, len);
        byte[] k = CipherFactory.finish(sha512);
        EdFieldOps.reduceHash(k);
        
        EdFieldOps.doubleScalarMul(R, k, A, s);
        byte[] encodedR = new byte[32];
        EdFieldOps.encodeScratch(encodedR, R);
        
        for (int i = 0; i < 32; i++) {
            if (encodedR[i] != sig[i]) {
                return false;
            }
        }
        return true;
    }
    
    // Ed25519ph verify
    private static Boolean ed25519phVerify(byte[] msg, int off, int len, Boolean isHash, byte[] ctx, byte[] pk, byte[] sig) throws CryptoException {
        // An empty context is allowed, as in ph signing. The public key is checked before the
        // message is hashed.
        if (pk.length != 32) {
            throw new CryptoException("Bad public key parameter length");
        }
        if (sig.length != 64) {
            throw new CryptoException("Bad signature parameter length");
        }
        if (ctx.length > 255) {
            throw new CryptoException("Bad context parameter length");
        }
        
        EdPoint A = new EdPoint();
        EdScratch R = new EdScratch();
        
        if ((sig[63] & 0xe0) != 0 || !EdFieldOps.decodePointValid(A, pk)) {
            return false;
        }
        
        BufferedTransform sha512 = CipherFactory.createHash("SHA512");
        byte[] msgHash;
        
        // A supplied digest must be exactly 64 bytes, the same rule as signing. Otherwise msg is
        // hashed and the object reset.
        if (isHash) {
            if (len != 64) {
                throw new CryptoException("Bad message hash length");
            }
            msgHash = new byte[len];
            System.arraycopy(msg, off, msgHash, 0, len);
        } else {
            msgHash = sha512.processAll(msg, off, len);
            sha512.init();
        }
        
        byte[] s = new byte[32];
        System.arraycopy(sig, 32, s, 0, 32);
        
        byte[] lenBytes = CharsetUtils.encodeLength(ctx.length);
        sha512.transformInto(DOM_PREFIX_ED25519_PH, 0, DOM_PREFIX_ED25519_PH.length, DOM_PREFIX_ED25519_PH, 0);
        sha512.transformInto(lenBytes, 0, lenBytes.length, lenBytes, 0);
        sha512.transformInto(ctx, 0, ctx.length, ctx, 0);
        sha512.transformInto(sig, 0, 32, sig, 0);
        sha512.transformInto(pk, 0, 32, pk, 0);
        sha512.transform(msgHash, 0, msgHash.length);
        byte[] k = CipherFactory.finish(sha512);
        EdFieldOps.reduceHash(k);
        
        // From here the check is the same as pure verification, but over the prehash challenge.
        EdFieldOps.doubleScalarMul(R, k, A, s);
        byte[] encodedR = new byte[32];
        EdFieldOps.encodeScratch(encodedR, R);
        
        for (int i = 0; i < 32; i++) {
            if (encodedR[i] != sig[i]) {
                return false;
            }
        }
        return true;
    }
    
    // Ed448 sign
    private static void ed448Sign(byte[] msg, int off, int len, byte[] ctx, byte[] pk, byte[] sk, byte[] sig) throws CryptoException {
        // Keys must be 57 bytes and the signature buffer exactly 114. Each SHAKE use is set to 912
        // output bits, which is 114 bytes.
        if (sk.length != 57 || pk.length != 57) {
            throw new CryptoException("Bad key parameter length");
        }
        if (ctx.length > 255) {
            throw new CryptoException("Bad context parameter length");
        }
        if (sig.length != 114) {
            throw new CryptoException("Bad signature parameter length");
        }
        
        Field448 R = new Field448();
        Shake shake = new Shake();
        shake.setBitLength(912);
        byte[] h = shake.processAll(sk, 0, 57);
        
        // Clamping clears the low 2 bits of h[0] and sets the top bit of h[55]. Example: 0x07
        // becomes 0x04, and 0x01 in h[55] becomes 0x81. The result is read into 14 limbs of 32
        // bits, 448 bits in all.
        h[0] &= 0xfc;
        h[55] |= 0x80;
        int[] a = new int[14];
        EdFieldOps.decodeLimbs(a, h);
        
        // The output length is set again after init, so every hash here produces 114 bytes.
        shake.init();
        shake.setBitLength(912);
        shake.transformInto(DOM_PREFIX_ED448, 0, DOM_PREFIX_ED448.length, DOM_PREFIX_ED448, 0);
        byte[] lenBytes = CharsetUtils.encodeLength(ctx.length);
        shake.transformInto(lenBytes, 0, lenBytes.length, lenBytes, 0);
        shake.transformInto(ctx, 0, ctx.length, ctx, 0);
        // The upper 57 bytes of h seed the nonce, together with the tag, the context and the
        // message.
        shake.transformInto(h, 57, 57, h, 57);
        shake.transform(msg, off, len);
        byte[] r = CipherFactory.finish(shake);
        int[] rLimbs = new int[14];
        // r is loaded as limbs, and R = r·B is stored into sig[0..56], which the challenge hash
        // then reads.
        EdFieldOps.loadBytes(rLimbs, r, r.length);
        EdFieldOps.scalarMulBase448(R, rLimbs);
        
        EdFieldOps.storeField448(sig, R);
        
        // The challenge hash covers the tag, context, R, public key and message, in that order.
        shake.init();
        shake.setBitLength(912);
        shake.transformInto(DOM_PREFIX_ED448, 0, DOM_PREFIX_ED448.length, DOM_PREFIX_ED448, 0);
        shake.transformInto(lenBytes, 0, lenBytes.length, lenBytes, 0);
        shake.transformInto(ctx, 0, ctx.length, ctx, 0);
        shake.transformInto(sig, 0, 57, sig, 0);
        shake.transformInto(pk, 0, 57, pk, 0);
        shake.transform(msg, off, len);
        byte[] k = CipherFactory.finish(shake);
        int[] kLimbs = new int[14];
        EdFieldOps.loadBytes(kLimbs, k, k.length);
        
        // subtractLimbs combines r, k and the clamped scalar with the -1 argument, leaving the S
        // scalar in rLimbs.
        EdFieldOps.subtractLimbs(rLimbs, 14, kLimbs, 14, a, 14, -1);
        
        // S fills sig[57..112]. Byte 113 is forced to zero, and verification rejects any other
        // value there.
        byte[] scalarBytes = new byte[56];
        EdFieldOps.storeLimbs(scalarBytes, rLimbs, 56);
        System.arraycopy(scalarBytes, 0, sig, 57, 56);
        sig[113] = 0;
    }
    
    // Ed448ph sign
    private static void ed448phSign(byte[] msg, int off, int len, Boolean isHash, byte[] ctx, byte[] pk, byte[] sk, byte[] sig) throws CryptoException {
        // Same as ed448Sign but over a 64-byte prehash. Without a supplied digest, the message is
        // reduced with SHAKE set to 512 output bits, the same width a supplied digest must have.
        if (sk.length != 57 || pk.length != 57) {
            throw new CryptoException("Bad key parameter length");
        }
        if (ctx.length > 255) {
            throw new CryptoException("Bad context parameter length");
        }
        if (sig.length != 114) {
            throw new CryptoException("Bad signature parameter length");
        }
        
        Field448 R = new Field448();
        Shake shake = new Shake();
        byte[] msgHash;
        
        if (isHash) {
            if (len != 64) {
                throw new CryptoException("Bad message hash length");
            }
            msgHash = new byte[len];
            System.arraycopy(msg, off, msgHash, 0, len);
        } else {
            shake.setBitLength(512);
            msgHash = shake.processAll(msg, off, len);
        }
        
        // Resets the hash and restores the 912-bit output before the key hash, so the message is
        // not included in it.
        shake.init();
        shake.setBitLength(912);
        byte[] h = shake.processAll(sk, 0, 57);
        h[0] &= 0xfc;
        h[55] |= 0x80;
        int[] a = new int[14];
        EdFieldOps.decodeLimbs(a, h);
        
        shake.init();
        shake.setBitLength(912);
        shake.transformInto(DOM_PREFIX_ED448_PH, 0, DOM_PREFIX_ED448_PH.length, DOM_PREFIX_ED448_PH, 0);
        byte[] lenBytes = CharsetUtils.encodeLength(ctx.length);
        shake.transformInto(lenBytes, 0, lenBytes.length, lenBytes, 0);
        shake.transformInto(ctx, 0, ctx.length, ctx, 0);
        shake.transformInto(h, 57, 57, h, 57);
        shake.transform(msgHash, 0, msgHash.length);
        byte[] r = CipherFactory.finish(shake);
        int[] rLimbs = new int[14];
        EdFieldOps.loadBytes(rLimbs, r, r.length);
        EdFieldOps.scalarMulBase448(R, rLimbs);
        
        EdFieldOps.storeField448(sig, R);
        
        shake.init();
        shake.setBitLength(912);
        shake.transformInto(DOM_PREFIX_ED448_PH, 0, DOM_PREFIX_ED448_PH.length, DOM_PREFIX_ED448_PH, 0);
        shake.transformInto(lenBytes, 0, lenBytes.length, lenBytes, 0);
        shake.transformInto(ctx, 0, ctx.length, ctx, 0);
        shake.transformInto(sig, 0, 57, sig, 0);
        shake.transformInto(pk, 0, 57, pk, 0);
        shake.transform(msgHash, 0, msgHash.length);
        byte[] k = CipherFactory.finish(shake);
        int[] kLimbs = new int[14];
        EdFieldOps.loadBytes(kLimbs, k, k.length);
        EdFieldOps.subtractLimbs(rLimbs, 14, kLimbs, 14, a, 14, -1);
        
        byte[] scalarBytes = new byte[56];
        EdFieldOps.storeLimbs(scalarBytes, rLimbs, 56);
        System.arraycopy(scalarBytes, 0, sig, 57, 56);
        sig[113] = 0;
    }
    
    // Ed448 verify
    private static Boolean ed448Verify(byte[] msg, int off, int len, byte[] ctx, byte[] pk, byte[] sig) throws CryptoException {
        // Checks sB = R + kA. Wrong sizes throw, while malformed content returns false.
        if (pk.length != 57) {
            throw new CryptoException("Bad public key parameter length");
        }
        if (sig.length != 114) {
            throw new CryptoException("Bad signature parameter length");
        }
        if (ctx.length > 255) {
            throw new CryptoException("Bad context parameter length");
        }
        
        FieldElement A = new FieldElement();
        FieldElement R = new FieldElement();
        FieldElement x = new FieldElement();
        FieldTemp tmp = new FieldTemp();
        Field448 Apk = new Field448();
        Field448 Rsig = new Field448();
        
        // Rejects a non-zero last byte, or a public key or R that does not parse as a curve point.
        if (sig[113] != 0 || !EdFieldOps.parseField448(Apk, pk) || !EdFieldOps.parseField448(Rsig, sig)) {
            return false;
        }
        
        byte[] s = new byte[57];
        int[] sLimbs = new int[14];
        System.arraycopy(sig, 57, s, 0, 57);
        
        // s is taken from sig[57..113], which includes the zero final byte. A zero return from
        // decodeLimbs rejects it.
        if (EdFieldOps.decodeLimbs(sLimbs, s) == 0) {
            return false;
        }
        
        // Challenge hash as in signing: tag, context, R, public key and message, with 114 bytes of
        // output.
        Shake shake = new Shake();
        shake.setBitLength(912);
        shake.transformInto(DOM_PREFIX_ED448, 0, DOM_PREFIX_ED448.length, DOM_PREFIX_ED448, 0);
        byte[] lenBytes = CharsetUtils.encodeLength(ctx.length);
        shake.transformInto(lenBytes, 0, lenBytes.length, lenBytes, 0);
        shake.transformInto(ctx, 0, ctx.length, ctx, 0);
        shake.transformInto(sig, 0, 57, sig, 0);
        shake.transformInto(pk, 0, 57, pk, 0);
        shake.transform(msg, off, len);
        byte[] k = CipherFactory.finish(shake);
        int[] kLimbs = new int[14];
        EdFieldOps.loadBytes(kLimbs, k, k.length);
        
        int[] rLimbs = new int[14];
        EdFieldOps.decodeLimbs(rLimbs, sig);
        
        // The local R holds s·B, and x becomes k·A plus the signature's R. Both are reduced before
        // comparison so that equal points compare equal.
        EdFieldOps.scalarMulBaseBits(R, sLimbs, 448);
        EdFieldOps.copyFromField448(x, Apk);
        EdFieldOps.scalarMulElement(x, kLimbs);
        EdFieldOps.copyFromField448(A, Rsig);
        EdFieldOps.copyElement(tmp, A);
        EdFieldOps.addElement(x, tmp);
        EdFieldOps.reduceField(R);
        EdFieldOps.reduceField(x);
        
        return EdFieldOps.fieldEquals(x, R);
    }
    
    // Ed448ph verify
    private static Boolean ed448phVerify(byte[] msg, int off, int len, Boolean isHash, byte[] ctx, byte[] pk, byte[] sig) throws CryptoException {
        // Prehash twin of ed448Verify, with the same screening, before the message is hashed.
        if (pk.length != 57) {
            throw new CryptoException("Bad public key parameter length");
        }
        if (sig.length != 114) {
            throw new CryptoException("Bad signature parameter length");
        }
        if (ctx.length > 255) {
            throw new CryptoException("Bad context parameter length");
        }
        
        FieldElement A = new FieldElement();
        FieldElement R = new FieldElement();
        FieldElement x = new FieldElement();
        FieldTemp tmp = new FieldTemp();
        Field448 Apk = new Field448();
        Field448 Rsig = new Field448();
        
        if (sig[113] != 0 || !EdFieldOps.parseField448(Apk, pk) || !EdFieldOps.parseField448(Rsig, sig)) {
            return false;
        }
        
        byte[] s = new byte[57];
        int[] sLimbs = new int[14];
        System.arraycopy(sig, 57, s, 0, 57);
        
        if (EdFieldOps.decodeLimbs(sLimbs, s) == 0) {
            return false;
        }
        
        Shake shake = new Shake();
        byte[] msgHash;
        
        // A supplied digest must be 64 bytes. Otherwise SHAKE with 512 output bits produces one,
        // and the following init resets the object before the challenge hash.
        if (isHash) {
            if (len != 64) {
                throw new CryptoException("Bad message hash length");
            }
            msgHash = new byte[len];
            System.arraycopy(msg, off, msgHash, 0, len);
        } else {
            shake.setBitLength(512);
            msgHash = shake.processAll(msg, off, len);
        }
        
        shake.init();
        shake.setBitLength(912);
        // The PH tag separates these challenges from those of pure Ed448.
        shake.transformInto(DOM_PREFIX_ED448_PH, 0, DOM_PREFIX_ED448_PH.length, DOM_PREFIX_ED448_PH, 0);
        byte[] lenBytes = CharsetUtils.encodeLength(ctx.length);
        shake.transformInto(lenBytes, 0, lenBytes.length, lenBytes, 0);
        shake.transformInto(ctx, 0, ctx.length, ctx, 0);
        shake.transformInto(sig, 0, 57, sig, 0);
        shake.transformInto(pk, 0, 57, pk, 0);
        shake.transform(msgHash, 0, msgHash.length);
        byte[] k = CipherFactory.finish(shake);
        int[] kLimbs = new int[14];
        int[] rLimbs = new int[14];
        EdFieldOps.loadBytes(kLimbs, k, k.length);
        EdFieldOps.decodeLimbs(rLimbs, sig);
        
        // Same final equation as ed448Verify: s·B compared with k·A plus R after reduction.
        EdFieldOps.scalarMulBaseBits(R, sLimbs, 448);
        EdFieldOps.copyFromField448(x, Apk);
        EdFieldOps.scalarMulElement(x, kLimbs);
        EdFieldOps.copyFromField448(A, Rsig);
        EdFieldOps.copyElement(tmp, A);
        EdFieldOps.addElement(x, tmp);
        EdFieldOps.reduceField(R);
        EdFieldOps.reduceField(x);
        
        return EdFieldOps.fieldEquals(x, R);
    }
}
