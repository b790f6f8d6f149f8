/*
 * Holds one elliptic-curve key pair for the curve chosen by curveId, and converts between that id,
 * curve OIDs, curve names, CurveParams indexes and field sizes. The secp and brainpool ids keep a
 * private scalar plus separate X and Y coordinate arrays, while ids 3 to 6 keep only
 * encodedPrivateKey and encodedPublicKey. usesEncodedKeys and the has/get methods pick which set
 * of fields to read from curveId. Keys come from generateKeyPair, the blob parsers, decodePoint or
 * direct field assignment. computePublicKey fills a missing public half, and isValid checks
 * consistency by re-deriving the public key. curveId must be set before any curve-dependent call,
 * because getCurveParams caches CurveParams and reloads it only when the mapped index changes.
 */
package PrileZo;

public class EcKeyPair {
    /**
     * Base-point input that computeX25519Public hands to EdwardsOps.x25519; its 32-byte length
     * matches the X25519 public-key size that method checks.
     */
    private static final byte[] basePointX25519 = new byte[]{
            9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Base-point input for EdwardsOps.x448, 56 bytes long to match the X448 public-key length that
     * computeX448Public requires.
     */
    private static final byte[] basePointX448 = new byte[]{
            5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Weierstrass-curve key material: privateKey holds the scalar, and publicX and publicY hold
     * the point coordinates at the curve's field width; generation and parsing leave all three
     * null for ids 3 to 6.
     */
    public byte[] privateKey = null, publicX = null, publicY = null;
    /**
     * Loaded lazily by getCurveParams, and shared by reference with any pair that copyFrom copies
     * into.
     */
    public CurveParams curveParams = null;
    /**
     * Used instead of the coordinate fields when curveId is 3 to 6; its length must equal
     * getEncodedLength for isValid to pass.
     */
    public byte[] encodedPublicKey = null;
    public byte[] encodedPrivateKey = null;
    /**
     * Selects everything curve-specific. The maps below treat 0 as secp256r1, so a new or cleared
     * pair already counts as that curve; -1 marks an unknown OID or name.
     */
    public int curveId = 0;

    /**
     * Copies the curve selection and public data from other. The private fields are taken only
     * when includePrivate is true and are otherwise forced to null, so a public-only copy never
     * keeps a private key held before the call.
     */
    public void copyFrom(EcKeyPair other, boolean includePrivate) {
        curveId = other.curveId;
        // The CurveParams object is shared, not rebuilt; getCurveParams replaces it only if this
        // pair's curve later changes.
        curveParams = other.curveParams;

        if (other.encodedPublicKey != null) {
            encodedPublicKey = CharsetUtils.copyBytes(other.encodedPublicKey);
        } else
            encodedPublicKey = null;

        if (other.publicX != null) {
            publicX = CharsetUtils.copyBytes(other.publicX);
        } else
            publicX = null;

        if (other.publicY != null) {
            publicY = CharsetUtils.copyBytes(other.publicY);
        } else
            publicY = null;

        // A false includePrivate clears privateKey even when other holds one.
        if (!includePrivate || other.privateKey == null)
            privateKey = null;
        else
            privateKey = CharsetUtils.copyBytes(other.privateKey);

        if (!includePrivate || other.encodedPrivateKey == null)
            encodedPrivateKey = null;
        else
            encodedPrivateKey = CharsetUtils.copyBytes(other.encodedPrivateKey);
    }

    /**
     * Drops every key array and resets curveId to 0, not -1, so afterwards getCurveIndex returns 0
     * and getCurveParams loads that curve's parameters.
     */
    public void clear() {
        privateKey = null;
        publicX = null;
        publicY = null;
        encodedPublicKey = null;
        encodedPrivateKey = null;
        curveParams = null;
        curveId = 0;
    }

    /**
     * Returns whichever private field the curve family uses, so callers need not branch on
     * curveId; the stored array reference itself is returned.
     */
    public byte[] getPrivateKey() {
        if (usesEncodedKeys())
            return encodedPrivateKey;
        else
            return privateKey;
    }

    /**
     * Translates curveId through toCurveIndex. For example, id 5 yields index 3, the same as id 3,
     * and unknown ids yield -1.
     */
    public int getCurveIndex() {
        return toCurveIndex(curveId);
    }

    /**
     * For ids 3 to 6 only encodedPublicKey counts. Every other id needs both coordinates present
     * and non-empty, so a pair holding just publicX reports no public key.
     */
    public boolean hasPublicKey() {
        if (isCurve25519() || isCurve448())
            return encodedPublicKey != null && encodedPublicKey.length > 0;
        else
            return publicX != null && publicY != null && publicX.length > 0 && publicY.length > 0;
    }

    /**
     * Mirrors hasPublicKey: encodedPrivateKey decides for ids 3 to 6 and privateKey for the rest;
     * an empty array counts as absent.
     */
    public boolean hasPrivateKey() {
        if (isCurve25519() || isCurve448())
            return encodedPrivateKey != null && encodedPrivateKey.length > 0;
        else
            return privateKey != null && privateKey.length > 0;
    }

    /**
     * Loads parameters on first use, and reloads them whenever curveId now maps to a different
     * index than the cached object, so assigning curveId directly is enough to switch curves.
     */
    public CurveParams getCurveParams() {
        int index = getCurveIndex();
        if (curveParams == null || curveParams.getIndex() != index) {
            curveParams = CurveParams.forIndex(index);
        }

        return curveParams;
    }

    /**
     * Byte width of one coordinate, or of an encoded key for ids 3 to 6, taken from
     * getFieldByteLength; an unknown curveId gives -1.
     */
    public int getEncodedLength() {
        return getFieldByteLength(curveId);
    }


    /**
     * Serialises the public point through CurveParams.encodeCoords, with compressed choosing the
     * form; any exception is rethrown as KeyStoreException.
     */
    public byte[] encodePoint(boolean compressed) {
        try {
            CurveParams curveParams = getCurveParams();
            int len = curveParams.getFieldLength();
            // Pads with zeros or strips leading zeros to bring both coordinates toward the field
            // length before encoding. The results replace publicX and publicY, so the call also
            // rewrites the stored fields.
            publicX = padToLength(publicX, len);
            publicY = padToLength(publicY, len);

            return CurveParams.encodeCoords(publicX, publicY, curveParams, compressed, false);
        } catch (Exception ex) {
            throw new KeyStoreException(ex);
        }
    }

    /**
     * Decodes the whole array; a null encoded throws NullPointerException at encoded.length before
     * anything is changed.
     */
    public void decodePoint(byte[] encoded) {
        decodePointRange(encoded, 0, encoded.length);
    }


    /**
     * Parses the point in encoded[offset, offset + length) into publicX and publicY. curveId must
     * be set first, because the field length and decoding rules come from getCurveParams.
     */
    public void decodePointRange(byte[] encoded, int offset, int length) {
        CurveParams curveParams = getCurveParams();

        if (curveParams == null)
            throw new KeyStoreException("Unsupported curve.");

        int len = curveParams.getFieldLength();
        // One-element arrays act as out-parameters, so decodeCoords can hand back the coordinate
        // arrays it fills or produces.
        byte[][] x = new byte[1][];
        byte[][] y = new byte[1][];
        x[0] = new byte[len];
        y[0] = new byte[len];

        try {
            CurveParams.decodeCoords(encoded, offset, length, curveParams, x, y);
            // The fields are assigned only after decodeCoords returns, so a failed decode leaves
            // the previous coordinates in place and surfaces as KeyStoreException.
            publicX = x[0];
            publicY = y[0];
        } catch (Exception ex) {
            throw new KeyStoreException(ex);
        }
    }

    /**
     * An unrecognised OID sets curveId to -1, after which isValid returns false; a null value
     * throws NullPointerException from String.equals.
     */
    public void setCurveOid(String value) {
        this.curveId = curveIdFromOid(value);
    }

    /**
     * Returns "" when curveId has no OID, for example after an unknown OID set it to -1.
     */
    public String getCurveOid() {
        return getCurveOidById(this.curveId);
    }


    /**
     * Accepts both blob layouts handled by parseEccBlob, and overwrites curveId, the coordinates
     * and, for private blobs, privateKey.
     */
    public void loadCngKey(byte[] blob) {
        parseEccBlob(blob, this);

    }

    /**
     * Delegates to encodeKey, passing isSecret as its isCng flag.
     */
    public byte[] exportKey(boolean isPrivate, boolean isSecret) {
        return encodeKey(this, isPrivate, isSecret);
    }

    /**
     * Derives the public half from the private half only when the private half alone is present.
     * With no private key, or with a public key already set, it returns at once without checking
     * that the two halves match.
     */
    public void computePublicKey() {
        if (!hasPrivateKey() || hasPublicKey())
            return;

        try {
            if (isCurve25519() || isCurve448()) {
                // The output buffer is sized from the curve: 32 bytes for ids 3 and 5, 57 for id 4
                // and 56 for id 6, which are the lengths each compute method insists on.
                encodedPublicKey = new byte[getEncodedLength()];

                if (isEd25519())
                    computeEd25519Public(encodedPrivateKey, encodedPublicKey);
                else if (isEd448())
                    computeEd448Public(encodedPrivateKey, encodedPublicKey);
                else if (isX25519())
                    computeX25519Public(encodedPrivateKey, encodedPublicKey);
                else if (isX448())
                    computeX448Public(encodedPrivateKey, encodedPublicKey);
            } else
                derivePublicCoords(this);
        } catch (EcException e) {
            // Only EcException is wrapped here; the KeyStoreException that computeEd448Public
            // throws in FIPS mode passes through unchanged.
            throw new KeyStoreException(e);
        }
    }

    public boolean isX25519() {
        return curveId == 5;
    }

    public boolean isX448() {
        return curveId == 6;
    }

    public boolean isEd448() {
        return curveId == 4;
    }

    public boolean isEd25519() {
        return curveId == 3;
    }

    public boolean isEdwards() {
        return isEd25519() || isEd448();
    }

    /**
     * Groups ids 3 and 5, which share a 32-byte encoding and CurveParams index 3.
     */
    public boolean isCurve25519() {
        return curveId == 3 || curveId == 5;
    }

    /**
     * Groups ids 4 and 6, which share CurveParams index 4 although their encoded lengths differ
     * (57 and 56).
     */
    public boolean isCurve448() {
        return curveId == 4 || curveId == 6;
    }

    /**
     * True for the secp ids 0, 1, 2 and 7 to 10. The brainpool ids 11 to 24 are reported by
     * isBrainpool instead, and -1 by neither method.
     */
    public boolean isWeierstrass() {
        return this.curveId == 0 ||
                this.curveId == 1 ||
                this.curveId == 2 ||
                this.curveId == 10 ||
                this.curveId == 9 ||
                this.curveId == 8 ||
                this.curveId == 7;

    }

    public boolean isBrainpool() {
        return this.curveId >= 11 &&
                this.curveId <= 24;
    }

    /**
     * Same test as isCurve25519() || isCurve448(); it decides whether the encoded fields or the
     * coordinate fields hold the key.
     */
    public boolean usesEncodedKeys() {
        return isCurve25519() || isCurve448();
    }

    /**
     * testKeyPair adds the costly checks: on-curve and private-to-public agreement for coordinate
     * keys, and re-derivation for encoded keys. Without it, only presence is checked, plus lengths
     * for encoded keys.
     */
    public boolean isValid(boolean testKeyPair) {
        if (curveId == -1)
            return false;

        try {
            if (isCurve25519() || isCurve448())
                return isValidEdKeyPair(this, testKeyPair);
            else
                return isValidPublicKey(this, testKeyPair);
        } catch (Exception ex) {
            // Any exception during validation is reported as an invalid key rather than thrown.
            return false;
        }
    }

    /**
     * Left-pads with zero bytes when data is shorter than length, and strips leading zero bytes
     * while it is longer. For example, {1,2} to 4 gives {0,0,1,2}, and {0,0,5} to 2 gives {0,5}.
     * {1,2,3} to 2 comes back unchanged because its first byte is not zero. Null input and arrays
     * already the right length return the same reference.
     */
    public static byte[] padToLength(byte[] data, int length) {
        if (data == null || data.length == length)
            return data;

        if (data.length < length) {
            ByteBuilder bb = new ByteBuilder();

            // Counts the zeros already written, so exactly length - data.length zeros precede
            // data.
            while (bb.size() + data.length < length)
                bb.write((byte) 0);

            bb.append(data);
            data = bb.toByteArray();
        } else {
            // Stops at the first non-zero byte, so the result can still be longer than length.
            for (; data.length > 0 && data[0] == 0 && data.length > length; ) {
                data = CipherFactory.dropFirst(data);
            }
        }

        return data;
    }

    // Maps a curve id to the curve index used by CurveParams.
    public static int toCurveIndex(int curveId) {
        int value;

        // Ids 0 to 2 and 7 keep their value, and ids 8, 9 and 10 become 10, 12 and 14. Both 25519
        // ids become 3 and both 448 ids become 4. Brainpool r1 ids 11 to 17 go to even indexes 64
        // to 76 and t1 ids 18 to 24 to odd 65 to 77; for example, id 14 gives 70 and id 21 gives
        // 71.
        switch (curveId) {
            case 0:
                value = 0;
                break;
            case 1:
                value = 1;
                break;
            case 2:
                value = 2;
                break;
            case 7:
                value = 7;
                break;
            case 8:
                value = 10;
                break;
            case 9:
                value = 12;
                break;
            case 10:
                value = 14;
                break;
            case 3:
            case 5:
                value = 3;
                break;
            case 4:
            case 6:
                value = 4;
                break;
            case 11:
                value = 64;
                break;
            case 12:
                value = 66;
                break;
            case 13:
                value = 68;
                break;
            case 14:
                value = 70;
                break;
            case 15:
                value = 72;
                break;
            case 16:
                value = 74;
                break;
            case 17:
                value = 76;
                break;
            case 18:
                value = 65;
                break;
            case 19:
                value = 67;
                break;
            case 20:
                value = 69;
                break;
            case 21:
                value = 71;
                break;
            case 22:
                value = 73;
                break;
            case 23:
                value = 75;
                break;
            case 24:
                value = 77;
                break;
            default:
                value = -1;
        }

        return value;
    }

    // Maps a CurveParams curve index back to a curve id.
    public static int toCurveId(int curveIndex) {
        // Inverts toCurveIndex for the Weierstrass and brainpool indexes only. Indexes 3 and 4
        // have no case and yield -1, so ids 3 to 6 do not survive a round trip through an index
        // and back.
        switch (curveIndex) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 14:
                return 10;
            case 12:
                return 9;
            case 10:
                return 8;
            case 7:
                return 7;
            case 64:
                return 11;
            case 66:
                return 12;
            case 68:
                return 13;
            case 70:
                return 14;
            case 72:
                return 15;
            case 74:
                return 16;
            case 76:
                return 17;
            case 65:
                return 18;
            case 67:
                return 19;
            case 69:
                return 20;
            case 71:
                return 21;
            case 73:
                return 22;
            case 75:
                return 23;
            case 77:
                return 24;
        }

        return -1;

    }

    /**
     * Uses exact, case-sensitive matching. In the brainpool arc, odd final numbers map to r1 ids
     * 11 to 17 and even ones to t1 ids 18 to 24; for example, ...1.1.7 gives 14 and ...1.1.8 gives
     * 21. Anything else gives -1.
     */
    public static int curveIdFromOid(String value) {
        int curveId;

        if (value.equals("1.2.840.10045.3.1.7"))
            curveId = 0;
        else if (value.equals("1.3.132.0.34"))
            curveId = 1;
        else if (value.equals("1.3.132.0.35"))
            curveId = 2;
        else if (value.equals("1.3.101.112"))
            curveId = 3;
        else if (value.equals("1.3.101.113"))
            curveId = 4;
        else if (value.equals("1.3.101.110"))
            curveId = 5;
        else if (value.equals("1.3.101.111"))
            curveId = 6;
        else if (value.equals("1.3.132.0.10"))
            curveId = 10;
        else if (value.equals("1.3.132.0.32"))
            curveId = 9;
        else if (value.equals("1.3.132.0.31"))
            curveId = 8;
        else if (value.equals("1.3.132.0.9"))
            curveId = 7;

        else if (value.equals("1.3.36.3.3.2.8.1.1.1"))
            curveId = 11;
        else if (value.equals("1.3.36.3.3.2.8.1.1.2"))
            curveId = 18;

        else if (value.equals("1.3.36.3.3.2.8.1.1.3"))
            curveId = 12;
        else if (value.equals("1.3.36.3.3.2.8.1.1.4"))
            curveId = 19;

        else if (value.equals("1.3.36.3.3.2.8.1.1.5"))
            curveId = 13;
        else if (value.equals("1.3.36.3.3.2.8.1.1.6"))
            curveId = 20;

        else if (value.equals("1.3.36.3.3.2.8.1.1.7"))
            curveId = 14;
        else if (value.equals("1.3.36.3.3.2.8.1.1.8"))
            curveId = 21;

        else if (value.equals("1.3.36.3.3.2.8.1.1.9"))
            curveId = 15;
        else if (value.equals("1.3.36.3.3.2.8.1.1.10"))
            curveId = 22;

        else if (value.equals("1.3.36.3.3.2.8.1.1.11"))
            curveId = 16;
        else if (value.equals("1.3.36.3.3.2.8.1.1.12"))
            curveId = 23;

        else if (value.equals("1.3.36.3.3.2.8.1.1.13"))
            curveId = 17;
        else if (value.equals("1.3.36.3.3.2.8.1.1.14"))
            curveId = 24;
        else
            curveId = -1;

        return curveId;
    }

    /**
     * Inverts curveIdFromOid for every id that method can return; ids outside 0 to 24, including
     * -1, give the empty string.
     */
    public static String getCurveOidById(int curveId) {
        String value;

        if (curveId == 0)
            value = "1.2.840.10045.3.1.7";
        else if (curveId == 1)
            value = "1.3.132.0.34";
        else if (curveId == 2)
            value = "1.3.132.0.35";
        else if (curveId == 3)
            value = "1.3.101.112";
        else if (curveId == 4)
            value = "1.3.101.113";
        else if (curveId == 5)
            value = "1.3.101.110";
        else if (curveId == 6)
            value = "1.3.101.111";
        else if (curveId == 10)
            value = "1.3.132.0.10";
        else if (curveId == 9)
            value = "1.3.132.0.32";
        else if (curveId == 8)
            value = "1.3.132.0.31";
        else if (curveId == 7)
            value = "1.3.132.0.9";

        else if (curveId == 11)
            value = "1.3.36.3.3.2.8.1.1.1";
        else if (curveId == 12)
            value = "1.3.36.3.3.2.8.1.1.3";
        else if (curveId == 13)
            value = "1.3.36.3.3.2.8.1.1.5";
        else if (curveId == 14)
            value = "1.3.36.3.3.2.8.1.1.7";
        else if (curveId == 15)
            value = "1.3.36.3.3.2.8.1.1.9";
        else if (curveId == 16)
            value = "1.3.36.3.3.2.8.1.1.11";
        else if (curveId == 17)
            value = "1.3.36.3.3.2.8.1.1.13";

        else if (curveId == 18)
            value = "1.3.36.3.3.2.8.1.1.2";
        else if (curveId == 19)
            value = "1.3.36.3.3.2.8.1.1.4";
        else if (curveId == 20)
            value = "1.3.36.3.3.2.8.1.1.6";
        else if (curveId == 21)
            value = "1.3.36.3.3.2.8.1.1.8";
        else if (curveId == 22)
            value = "1.3.36.3.3.2.8.1.1.10";
        else if (curveId == 23)
            value = "1.3.36.3.3.2.8.1.1.12";
        else if (curveId == 24)
            value = "1.3.36.3.3.2.8.1.1.14";

        else
            value = "";

        return value;
    }

    /**
     * Returns the lower-case name that curveIdFromName accepts. The nistp aliases are accepted
     * there but never produced here, and unknown ids give "".
     */
    public static String getCurveNameById(int curveId) {
        String value;

        if (curveId == 0)
            value = "secp256r1";
        else if (curveId == 1)
            value = "secp384r1";
        else if (curveId == 2)
            value = "secp521r1";
        else if (curveId == 10)
            value = "secp256k1";
        else if (curveId == 9)
            value = "secp224k1";
        else if (curveId == 8)
            value = "secp192k1";
        else if (curveId == 7)
            value = "secp160k1";
        else if (curveId == 3)
            value = "ed25519";
        else if (curveId == 4)
            value = "ed448";
        else if (curveId == 5)
            value = "x25519";
        else if (curveId == 6)
            value = "x448";
        else if (curveId == 11)
            value = "brainpoolp160r1";
        else if (curveId == 12)
            value = "brainpoolp192r1";
        else if (curveId == 13)
            value = "brainpoolp224r1";
        else if (curveId == 14)
            value = "brainpoolp256r1";
        else if (curveId == 15)
            value = "brainpoolp320r1";
        else if (curveId == 16)
            value = "brainpoolp384r1";
        else if (curveId == 17)
            value = "brainpoolp512r1";
        else if (curveId == 18)
            value = "brainpoolp160t1";
        else if (curveId == 19)
            value = "brainpoolp192t1";
        else if (curveId == 20)
            value = "brainpoolp224t1";
        else if (curveId == 21)
            value = "brainpoolp256t1";
        else if (curveId == 22)
            value = "brainpoolp320t1";
        else if (curveId == 23)
            value = "brainpoolp384t1";
        else if (curveId == 24)
            value = "brainpoolp512t1";
        else
            value = "";

        return value;
    }

    public static int curveIdFromName(String name) {
        int value;

        // Null is treated as unknown instead of throwing, unlike curveIdFromOid.
        if (name == null)
            return -1;

        // Matching ignores case, so "SECP256R1" and "NistP256" both give 0.
        if (name.equalsIgnoreCase("secp256r1") ||
                name.equalsIgnoreCase("nistp256"))
            value = 0;
        else if (name.equalsIgnoreCase("secp384r1") ||
                name.equalsIgnoreCase("nistp384"))
            value = 1;
        else if (name.equalsIgnoreCase("secp521r1") ||
                name.equalsIgnoreCase("nistp521"))
            value = 2;
        else if (name.equalsIgnoreCase("ed25519"))
            value = 3;
        else if (name.equalsIgnoreCase("ed448"))
            value = 4;
        else if (name.equalsIgnoreCase("x25519"))
            value = 5;
        else if (name.equalsIgnoreCase("x448"))
            value = 6;
        else if (name.equalsIgnoreCase("secp256k1"))
            value = 10;
        else if (name.equalsIgnoreCase("secp224k1"))
            value = 9;
        else if (name.equalsIgnoreCase("secp192k1"))
            value = 8;
        else if (name.equalsIgnoreCase("secp160k1"))
            value = 7;
        else if (name.equalsIgnoreCase("brainpoolp160r1"))
            value = 11;
        else if (name.equalsIgnoreCase("brainpoolp192r1"))
            value = 12;
        else if (name.equalsIgnoreCase("brainpoolp224r1"))
            value = 13;
        else if (name.equalsIgnoreCase("brainpoolp256r1"))
            value = 14;
        else if (name.equalsIgnoreCase("brainpoolp320r1"))
            value = 15;
        else if (name.equalsIgnoreCase("brainpoolp384r1"))
            value = 16;
        else if (name.equalsIgnoreCase("brainpoolp512r1"))
            value = 17;
        else if (name.equalsIgnoreCase("brainpoolp160t1"))
            value = 18;
        else if (name.equalsIgnoreCase("brainpoolp192t1"))
            value = 19;
        else if (name.equalsIgnoreCase("brainpoolp224t1"))
            value = 20;
        else if (name.equalsIgnoreCase("brainpoolp256t1"))
            value = 21;
        else if (name.equalsIgnoreCase("brainpoolp320t1"))
            value = 22;
        else if (name.equalsIgnoreCase("brainpoolp384t1"))
            value = 23;
        else if (name.equalsIgnoreCase("brainpoolp512t1"))
            value = 24;
        else
            value = -1;

        return value;
    }

    /**
     * Byte width of one field element: 66 for id 2 because 521 bits round up to 66 bytes, 57 for
     * id 4 and 56 for id 6. Each r1/t1 brainpool pair shares a width, and unknown ids give -1.
     */
    public static int getFieldByteLength(int curveId) {
        int length;

        if (curveId == 0)
            length = 32;
        else if (curveId == 1)
            length = 48;
        else if (curveId == 2)
            length = 66;
        else if (curveId == 3)
            length = 32;
        else if (curveId == 4)
            length = 57;
        else if (curveId == 5)
            length = 32;
        else if (curveId == 6)
            length = 56;
        else if (curveId == 10)
            length = 32;
        else if (curveId == 9)
            length = 28;
        else if (curveId == 8)
            length = 24;
        else if (curveId == 7)
            length = 20;
        else if (curveId == 11 || curveId == 18)
            length = 20;
        else if (curveId == 12 || curveId == 19)
            length = 24;
        else if (curveId == 13 || curveId == 20)
            length = 28;
        else if (curveId == 14 || curveId == 21)
            length = 32;
        else if (curveId == 15 || curveId == 22)
            length = 40;
        else if (curveId == 16 || curveId == 23)
            length = 48;
        else if (curveId == 17 || curveId == 24)
            length = 64;
        else
            length = -1;

        return length;
    }

    /**
     * The bit size is exact only for id 2 (521); other ids give 8 times the byte width, so id 4
     * gives 456 and an unknown id gives -8.
     */
    public static int getFieldBitLength(int curveId) {
        if (curveId == 2)
            return 521;
        else
            return getFieldByteLength(curveId) * 8;
    }


    /**
     * Ids 3 to 6 take the encoded-key path. Every other value, including -1, goes to the
     * Weierstrass generator, which then depends on getCurveParams for that id.
     */
    public static EcKeyPair generateKeyPair(int curveId) throws EcException {
        if (curveId == 3 ||
                curveId == 4 ||
                curveId == 6 ||
                curveId == 5)
            return generateEdwardsKey(curveId);
        else
            return generateWeierstrassKey(curveId);
    }

    private static EcKeyPair generateWeierstrassKey(int curveId) throws EcException {
        EcKeyPair keyPair = new EcKeyPair();
        keyPair.curveId = curveId;
        // curveId is set first because getCurveParams reads it.
        CurveParams params = keyPair.getCurveParams();
        FixedBigInteger gx = new FixedBigInteger();
        FixedBigInteger gy = new FixedBigInteger();
        FixedBigInteger a = new FixedBigInteger();
        FixedBigInteger b = new FixedBigInteger();
        FixedBigInteger o = new FixedBigInteger();
        FixedBigInteger p = new FixedBigInteger();
        FixedBigInteger d = new FixedBigInteger();
        FixedBigInteger x = new FixedBigInteger();
        FixedBigInteger y = new FixedBigInteger();
        FixedBigInteger random = new FixedBigInteger();


        // Converts the prime and order to FixedBigInteger, then moves the base point and the curve
        // coefficients into field form over p.
        FixedBigInteger.fromBytesRange(params.prime, 0, params.prime.length, p);
        FixedBigInteger.fromBytesRange(params.order, 0, params.order.length, o);

        CurveParams.toField(params.baseX, p, gx);
        CurveParams.toField(params.baseY, p, gy);
        CurveParams.toField(params.curveA, p, a);
        CurveParams.toField(params.curveB, p, b);

        // pick a non-zero private scalar below the order
        do {
            // The randomness is sized by o.length and reduced by divide into d; the loop condition
            // retries whenever d comes out zero.
            FixedBigInteger.readWords(random, o.length);
            FixedBigInteger.divide(random, o, d);

        } while (FixedBigInteger.isZero(d));


        // The private-key width is the order's byte length, rounded up: a 256-bit order gives (7 +
        // 256) >>> 3 = 32 bytes.
        int length = CurveParams.bitLength(params.order);
        length = (7 + length) >>> 3;
        int fieldLength;

        if (params.fieldType == CurveParams.PRIME_FIELD) {
            // The coordinate width is the prime's bit length rounded up to bytes; for example, 521
            // bits give (7 + 521) >>> 3 = 66.
            fieldLength = CurveParams.bitLength(params.prime);
            fieldLength = (7 + fieldLength) >>> 3;

            FieldMath.scalarMulPrime(gx, gy, p, a, d, params.fieldParam, x, y);
        } else if (params.fieldType == 24578) {
            fieldLength = CurveParams.bitLength(params.prime);
            fieldLength = (7 + fieldLength - 1) >>> 3;

            FieldMath.scalarMulBinary(gx, gy, a, b, p, d, params.fieldParam, x, y);

        } else
            throw new EcException("Unsupported field");

        // The scalar is written at the order width and the coordinates at the field width computed
        // above.
        keyPair.privateKey = FieldMath.toBytes(d, length);
        keyPair.publicX = FieldMath.toBytes(x, fieldLength);
        keyPair.publicY = FieldMath.toBytes(y, fieldLength);

        return keyPair;
    }

    /**
     * Fills a random encoded private key for ids 3 to 6 and computes its public key right away;
     * getEncodedLength supplies 32, 57 or 56 bytes.
     */
    private static EcKeyPair generateEdwardsKey(int curveId) throws EcException {
        EcKeyPair keyPair = new EcKeyPair();
        keyPair.curveId = curveId;
        int len = keyPair.getEncodedLength();

        keyPair.encodedPrivateKey = new byte[len];
        keyPair.encodedPublicKey = new byte[len];

        CipherFactory.randomBytes(keyPair.encodedPrivateKey);

        if (keyPair.isX25519()) {
            // Fixes the X25519 scalar bits: clears the low three bits of byte 0, then sets bit 6
            // and clears bit 7 of byte 31. Ed25519 keys stay unmodified here because
            // computeEd25519Public clamps the hash instead.
            keyPair.encodedPrivateKey[0] &= 0xF8;
            keyPair.encodedPrivateKey[31] |= 0x40;
            keyPair.encodedPrivateKey[31] &= 0x7F;
        } else if (keyPair.isX448()) {
            // For X448, clears the low two bits of byte 0 and sets the top bit of the last byte
            // (byte 55).
            keyPair.encodedPrivateKey[0] &= 0xFC;
            keyPair.encodedPrivateKey[len - 1] |= 0x80;
        }

        if (keyPair.isEd25519()) {
            computeEd25519Public(keyPair.encodedPrivateKey, keyPair.encodedPublicKey);
        } else if (keyPair.isEd448()) {
            computeEd448Public(keyPair.encodedPrivateKey, keyPair.encodedPublicKey);
        } else if (keyPair.isX25519()) {
            computeX25519Public(keyPair.encodedPrivateKey, keyPair.encodedPublicKey);
        } else if (keyPair.isX448()) {
            computeX448Public(keyPair.encodedPrivateKey, keyPair.encodedPublicKey);
        } else {
            // Not reached from generateKeyPair, which sends only ids 3 to 6 here.
            throw new KeyStoreException("Not supported algorithm.");
        }

        return keyPair;
    }

    /**
     * Splits a signature with CipherFactory.splitEncoded, brings each half to the curve's field
     * width with padToLength and concatenates them. For example, for id 0, halves of 31 bytes and
     * 33 bytes (the latter with a leading zero) become 32 + 32 = 64 bytes.
     */
    public static byte[] joinPadded(byte[] eccSignature, int curveId) {
        PointPair pp = new PointPair();

        // Input that splitEncoded rejects is returned as-is, so callers get the original array
        // back instead of an error.
        if (!CipherFactory.splitEncoded(eccSignature, pp))
            return eccSignature;

        int fieldLength = getFieldByteLength(curveId);
        pp.first = padToLength(pp.first, fieldLength);
        pp.second = padToLength(pp.second, fieldLength);

        // padToLength never drops non-zero bytes, so a half wider than the field length keeps its
        // size and the result grows accordingly.
        byte[] sig = new byte[pp.first.length + pp.second.length];
        System.arraycopy(pp.first, 0, sig, 0, pp.first.length);
        System.arraycopy(pp.second, 0, sig, pp.first.length, pp.second.length);

        return sig;
    }

    /**
     * Splits data into two halves of data.length / 2 bytes and rejoins them with
     * CipherFactory.concat; for an odd length such as 65 the last byte is dropped and 64 bytes
     * result.
     */
    public static byte[] combineHalves(byte[] data) {
        byte[] first = new byte[data.length / 2];
        byte[] second = new byte[first.length];
        System.arraycopy(data, 0, first, 0, first.length);
        System.arraycopy(data, first.length, second, 0, second.length);

        return CipherFactory.concat(first, second);
    }

    /**
     * Checks presence first. Only with validateSecret does it go further: coordinates below p,
     * point on the curve, scalar below the order, and d times G equal to (X, Y). A private key
     * without coordinates passes when it is below the order.
     */
    private static boolean isValidPublicKey(EcKeyPair keyPair, boolean validateSecret) {
        boolean valid = false;
        int xLen = keyPair.publicX == null ? 0 : keyPair.publicX.length;
        int yLen = keyPair.publicY == null ? 0 : keyPair.publicY.length;
        int dLen = keyPair.privateKey == null ? 0 : keyPair.privateKey.length;

        // A private key or both coordinates must exist; one coordinate alone, with no private key,
        // is rejected.
        if (dLen == 0 && (xLen == 0 || yLen == 0))
            return false;

        // Without validateSecret, presence is all that is checked.
        if (!validateSecret)
            return true;

        CurveParams params = keyPair.getCurveParams();
        FixedBigInteger a = new FixedBigInteger();
        FixedBigInteger b = new FixedBigInteger();
        FixedBigInteger p = new FixedBigInteger();
        FixedBigInteger gx = new FixedBigInteger();
        FixedBigInteger gy = new FixedBigInteger();
        FixedBigInteger x = new FixedBigInteger();
        FixedBigInteger y = new FixedBigInteger();
        FixedBigInteger o = new FixedBigInteger();
        FixedBigInteger d = new FixedBigInteger();
        FixedBigInteger qx = new FixedBigInteger();
        FixedBigInteger qy = new FixedBigInteger();


        try {
            FixedBigInteger.fromBytesRange(params.prime, 0, params.prime.length, p);
            FixedBigInteger.fromBytesRange(params.order, 0, params.order.length, o);
            CurveParams.toField(params.curveA, p, a);
            CurveParams.toField(params.curveB, p, b);
            CurveParams.toField(params.baseX, p, gx);
            CurveParams.toField(params.baseY, p, gy);

            // Missing coordinates or a missing scalar are simply not loaded, so the later steps
            // test only what is present.
            if (xLen > 0)
                CurveParams.toField(keyPair.publicX, p, x);

            if (yLen > 0)
                CurveParams.toField(keyPair.publicY, p, y);

            if (dLen > 0)
                FixedBigInteger.fromBytesRange(keyPair.privateKey, 0, keyPair.privateKey.length, d);

            if (xLen > 0 && yLen > 0) {
                // Each coordinate must compare below p before the on-curve test runs.
                if (params.fieldType == CurveParams.PRIME_FIELD)
                    valid = FieldMath.comparePrime(x, p, p) == -1 && FieldMath.comparePrime(y, p, p) == -1;
                else
                    valid = FieldMath.compareBinary(x, p, p) == -1 && FieldMath.compareBinary(y, p, p) == -1;

                if (!valid)
                    return false;

                if (params.fieldType == CurveParams.PRIME_FIELD)
                    valid = FieldMath.isOnCurvePrime(x, y, a, b, p, params.fieldParam);
                else
                    valid = FieldMath.isOnCurveBinary(x, y, a, b, p, params.fieldParam);

                if (!valid)
                    return false;
            }

            // With no private key, the result is the coordinate checks alone.
            if (dLen <= 0)
                return valid;

            // The scalar must be strictly less than the order; only this upper bound is tested
            // here.
            valid = FixedBigInteger.isGreater(o, d);

            if (!valid)
                return false;

            // Recomputes d times G with the same multiplication used for generation, and requires
            // both coordinates to match the stored ones.
            if (xLen > 0 && yLen > 0) {
                if (params.fieldType == CurveParams.PRIME_FIELD) {
                    FieldMath.scalarMulPrime(gx, gy, p, a, d, params.fieldParam, qx, qy);
                    valid = FieldMath.comparePrime(x, qx, p) == 0 && FieldMath.comparePrime(y, qy, p) == 0;
                } else {
                    FieldMath.scalarMulBinary(gx, gy, a, b, p, d, params.fieldParam, qx, qy);
                    valid = FieldMath.compareBinary(x, qx, p) == 0 && FieldMath.compareBinary(y, qy, p) == 0;
                }
            }

            return valid;
        } catch (Exception ex) {
            // Parsing or arithmetic errors count as invalid.
            return false;
        }
    }

    /**
     * Requires at least one encoded key, and each present key must have exactly getEncodedLength
     * bytes (57 for id 4, for example). With validateSecret and both keys present, the public key
     * is recomputed from the private one and compared byte for byte.
     */
    private static boolean isValidEdKeyPair(EcKeyPair keyPair, boolean validateSecret) {
        boolean valid = true;
        byte[] publicKey = keyPair.encodedPublicKey;
        byte[] privateKey = keyPair.encodedPrivateKey;
        boolean hasPublic = publicKey != null && publicKey.length > 0;
        boolean hasPrivate = privateKey != null && privateKey.length > 0;

        if (!hasPublic && !hasPrivate)
            return false;

        int len = keyPair.getEncodedLength();

        if (hasPublic)
            valid = publicKey.length == len;

        if (hasPrivate)
            valid = valid && privateKey.length == len;

        try {
            if (valid && validateSecret && (hasPublic && hasPrivate)) {
                // A fresh buffer keeps the recomputation from overwriting the stored public key.
                publicKey = new byte[keyPair.getEncodedLength()];

                if (keyPair.isEd25519())
                    computeEd25519Public(privateKey, publicKey);
                else if (keyPair.isEd448())
                    computeEd448Public(privateKey, publicKey);
                else if (keyPair.isX25519())
                    computeX25519Public(privateKey, publicKey);
                else if (keyPair.isX448())
                    computeX448Public(privateKey, publicKey);
                else
                    return false;

                // After recomputation, CharsetUtils.equalBytes alone decides the result.
                valid = CharsetUtils.equalBytes(keyPair.encodedPublicKey, publicKey);
            }

            return valid;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sets publicX and publicY to privateKey times the base point, using the prime- or
     * binary-field multiplication according to params.fieldType; the coordinate width follows the
     * same rounding as generateWeierstrassKey.
     */
    private static void derivePublicCoords(EcKeyPair keyPair) throws EcException {
        // hasPrivateKey reads privateKey here, because computePublicKey calls this only for ids
        // outside 3 to 6.
        if (!keyPair.hasPrivateKey())
            throw new EcException("No private key.");

        CurveParams params = keyPair.getCurveParams();
        FixedBigInteger a = new FixedBigInteger();
        FixedBigInteger b = new FixedBigInteger();
        FixedBigInteger d = new FixedBigInteger();
        FixedBigInteger p = new FixedBigInteger();
        FixedBigInteger gx = new FixedBigInteger();
        FixedBigInteger gy = new FixedBigInteger();
        FixedBigInteger x = new FixedBigInteger();
        FixedBigInteger y = new FixedBigInteger();


        FixedBigInteger.fromBytesRange(params.prime, 0, params.prime.length, p);
        CurveParams.toField(params.curveA, p, a);
        CurveParams.toField(params.curveB, p, b);
        CurveParams.toField(params.baseX, p, gx);
        CurveParams.toField(params.baseY, p, gy);
        FixedBigInteger.fromBytesRange(keyPair.privateKey, 0, keyPair.privateKey.length, d);

        int length;

        // Unlike generateWeierstrassKey, every field type other than PRIME_FIELD takes the binary
        // path here, with no unsupported-field error.
        if (params.fieldType == CurveParams.PRIME_FIELD) {
            length = CurveParams.bitLength(params.prime);
            length = (7 + length) >>> 3;
            FieldMath.scalarMulPrime(gx, gy, p, a, d, params.fieldParam, x, y);
        } else {
            length = CurveParams.bitLength(params.prime);
            length = (7 + length - 1) >>> 3;
            FieldMath.scalarMulBinary(gx, gy, a, b, p, d, params.fieldParam, x, y);
        }

        keyPair.publicX = FieldMath.toBytes(x, length);
        keyPair.publicY = FieldMath.toBytes(y, length);
    }

    /**
     * Hashes the 57-byte seed with SHAKE256 and clamps the digest. It then decodes the digest into
     * a 14-word scalar and multiplies the Ed448 base point, writing the 57-byte encoding into
     * publicKey.
     */
    private static void computeEd448Public(byte[] privateKey, byte[] publicKey) throws EcException {
        // Refused in FIPS mode with KeyStoreException, which computePublicKey does not wrap.
        if (FipsMode.active)
            throw new KeyStoreException("SHAKE256 is not supported in FIPS compliance mode.");

        if (privateKey.length != 57 || publicKey.length != 57)
            throw new EcException("Bad key parameter length");

        EdwardsPoint448 p = new EdwardsPoint448();
        int[] scalar = new int[14];
        Shake256 digestShake = new Shake256();
        // Asks for 912 bits of output, which is 114 bytes, twice the seed length.
        digestShake.init(912);
        byte[] digest = digestShake.digest(privateKey, 0, 57);

        // Clears the low two bits of byte 0 and sets the top bit of byte 55 before the scalar is
        // decoded.
        digest[0] &= 0xFC;
        digest[57 - 2] |= 0x80;
        EdwardsOps.decodeScalar(scalar, digest);
        EdwardsOps.scalarMult448(p, scalar);
        EdwardsOps.encode448(publicKey, p);
    }

    /**
     * Uses the clamped SHA-512 of the 32-byte seed as the scalar for the Ed25519 base-point
     * multiplication, and writes the encoded point into publicKey.
     */
    private static void computeEd25519Public(byte[] privateKey, byte[] publicKey) throws EcException {
        if (privateKey.length != 32 || publicKey.length != 32)
            throw new EcException("Bad key parameter length");

        EdwardsPoint25519 p = new EdwardsPoint25519();
        byte[] digest = CipherFactory.newDigest("SHA512").digest(privateKey, 0, privateKey.length);

        // Clears the low three bits of byte 0 and the top two bits of byte 31, then sets bit 6 of
        // byte 31.
        digest[0] &= 0xF8;
        digest[31] &= 0x3F;
        digest[31] |= 0x40;

        EdwardsOps.scalarMult25519(p, digest);
        EdwardsOps.encode25519(publicKey, p);
    }

    /**
     * Checks only the output length here; the length of privateKey is left to EdwardsOps.x25519.
     */
    private static void computeX25519Public(byte[] privateKey, byte[] publicKey) throws EcException {
        if (publicKey.length != 32)
            throw new EcException("Bad key parameter length");

        EdwardsOps.x25519(privateKey, basePointX25519, publicKey);
    }

    /**
     * Works like computeX25519Public, with a 56-byte output and the X448 base point.
     */
    private static void computeX448Public(byte[] privateKey, byte[] publicKey) throws EcException {
        if (publicKey.length != 56)
            throw new EcException("Bad key parameter length");

        EdwardsOps.x448(privateKey, basePointX448, publicKey);
    }

    /**
     * Reads an 8-byte header followed by X, Y and, for private blobs, the scalar. Each value sits
     * in a slot of (blob.length - 8) / 3 bytes for private blobs or / 2 for public ones, and the
     * slot size picks curve 10, 9, 8 or 7.
     */
    private static void parseCngKeyBlob(byte[] blob, EcKeyPair keyPair) {
        // 'V' (86) marks a blob with a private key, 'P' (80) a public-only blob
        if (blob[3] != 86 && blob[3] != 80)
            throw new KeyStoreException("Invalid CNGKey type.");

        boolean isPrivate = blob[3] == 86;
        boolean adjust = false;
        int segments = isPrivate ? 3 : 2;
        // For example, a private blob of 8 + 3 × 32 = 104 bytes gives 32 and curve 10, and a
        // public blob of 8 + 2 × 24 = 56 bytes gives curve 8.
        int length = (blob.length - 8) / segments;


        if (length == 32)
            keyPair.curveId = 10;
        else if (length == 29) {
            keyPair.curveId = 9;
            adjust = true;
            length = 28;
        } else if (length == 24)
            keyPair.curveId = 8;
        else if (length == 21) {
            keyPair.curveId = 7;
            adjust = true;
            length = 20;
        } else
            throw new KeyStoreException("Invalid CNGKey");

        keyPair.publicX = new byte[length];
        keyPair.publicY = new byte[length];


        System.arraycopy(blob, 8, keyPair.publicX, 0, keyPair.publicX.length);
        int pos = 8 + length;

        // With adjust, Y starts one byte past X: for a 95-byte curve-9 private blob, X comes from
        // bytes 8 to 35 and Y from 37 to 64.
        if (adjust)
            pos += 1;

        System.arraycopy(blob, pos, keyPair.publicY, 0, keyPair.publicY.length);

        if (isPrivate) {
            keyPair.privateKey = new byte[length];
            pos += length;

            // The scalar offset adds two more bytes, so in that 95-byte blob the private key is
            // read from bytes 67 to 94, the last 28 bytes.
            if (adjust)
                pos += 2;

            System.arraycopy(blob, pos, keyPair.privateKey, 0, keyPair.privateKey.length);
        }


    }

    /**
     * Dispatches on the first four bytes: the ECD form goes to parseCngKeyBlob. Any other blob is
     * read with the same X, Y and scalar slot layout, but sized for curves 0, 1 and 2. Blobs
     * shorter than four bytes throw ArrayIndexOutOfBoundsException.
     */
    public static void parseEccBlob(byte[] blob, EcKeyPair keyPair) {
        // "ECD" magic followed by 'P' or 'V'
        if (blob[0] == 69 &&
                blob[1] == 67 &&
                blob[2] == 68 &&
                (blob[3] == 80 || blob[3] == 86)) {
            parseCngKeyBlob(blob, keyPair);
            return;
        }

        // Outside the ECD form, an even fourth byte means a private blob with three slots, and an
        // odd one a public blob with two.
        boolean isPrivate = blob[3] % 2 == 0;

        int segments = isPrivate ? 3 : 2;
        // For example, 8 + 3 × 48 = 152 bytes with an even fourth byte gives 48 and curve 1; a
        // slot size other than 32, 48 or 66 throws.
        int length = (blob.length - 8) / segments;

        if (length == 32)
            keyPair.curveId = 0;
        else if (length == 48)
            keyPair.curveId = 1;
        else if (length == 66)
            keyPair.curveId = 2;
        else
            throw new KeyStoreException("Invalid CNGKey");

        keyPair.publicX = new byte[length];
        keyPair.publicY = new byte[length];


        System.arraycopy(blob, 8, keyPair.publicX, 0, keyPair.publicX.length);
        int pos = 8 + length;
        System.arraycopy(blob, pos, keyPair.publicY, 0, keyPair.publicY.length);

        if (isPrivate) {
            keyPair.privateKey = new byte[length];
            pos += length;
            System.arraycopy(blob, pos, keyPair.privateKey, 0, keyPair.privateKey.length);
        }
    }

    /**
     * Returns FipsMode.emptyBytes only when a private export is requested and no private key is
     * held; every other combination, isCng included, throws KeyStoreException with code 702.
     */
    public static byte[] encodeKey(EcKeyPair keyPair, boolean isPrivate, boolean isCng) {
        if (isPrivate && !keyPair.hasPrivateKey())
            return FipsMode.emptyBytes;
        else
            throw new KeyStoreException(702, "Not implemented.");
    }
}
