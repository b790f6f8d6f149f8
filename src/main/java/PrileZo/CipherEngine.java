/*
 * Encrypts and decrypts data given in pieces. init looks up the algorithm row by name, reads the
 * Name=Value settings and sets up one of four paths: a JCA cipher, a Bouncy Castle XXTEA chain, a
 * pair of AES-ECB ciphers for XTS, or, after initAead, an AEAD cipher. encrypt and decrypt add or
 * strip block padding on the last piece and pass the bytes to run, which sends them down whichever
 * path init set up. The fields set by init are shared by every later call, so init must come first
 * and initAead must follow it for the AEAD names. The XTS unit count and any bytes the cipher
 * holds back carry over from one piece to the next.
 */
package PrileZo;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * The symmetric cipher under CryptoProcessor: a JCA cipher from the current CryptoProvider (the
 * JDK's, or Bouncy Castle's for CAST5, IDEA, TEA, XTEA, Twofish, Salsa20, 8-byte-nonce ChaCha and
 * CTS), run without padding, with the block padding done here. Mode codes: 1 CBC, 2 ECB, 3 OFB,
 * 4 CFB, 5 CTS, 6 CTR, 7 XTS (IEEE 1619, over AES-ECB: the key's halves, the tweak numbering the
 * data units); padding codes: 1 none, 2 PKCS7, 3 zeros, 4 ANSI X.923, 5 ISO 10126. XXTEA, which
 * neither library has, runs as XxteaEngine in Bouncy Castle's modes. The engine id (2 asks for the
 * platform AES) changes nothing: the JCA AES is the platform's.
 */
public class CipherEngine {
    /** name, JCA name, default key bits, smallest, largest, step, block bits. */
    private static final Object[][] ALGORITHMS = {
        {"aes", "AES", 256, 128, 256, 64, 128}, {"rijndael", "AES", 256, 128, 256, 64, 128},
        {"blowfish", "Blowfish", 128, 32, 448, 8, 64}, {"cast5", "CAST5", 128, 40, 128, 8, 64},
        {"des", "DES", 64, 64, 64, 8, 64}, {"idea", "IDEA", 128, 128, 128, 8, 64},
        {"rc2", "RC2", 128, 40, 1024, 8, 64}, {"rc4", "ARCFOUR", 128, 40, 2048, 8, 8},
        {"tea", "TEA", 128, 128, 128, 8, 64}, {"xtea", "XTEA", 128, 128, 128, 8, 64},
        {"xxtea", "XXTEA", 128, 128, 128, 8, 64}, {"3des", "DESede", 192, 128, 192, 64, 64},
        {"twofish", "Twofish", 256, 128, 256, 64, 128}, {"chacha20", "ChaCha20", 256, 256, 256, 8, 512},
        {"salsa20", "Salsa20", 256, 128, 256, 128, 512}, {"aes-gcm", "AES/GCM/NoPadding", 256, 128, 256, 64, 128},
        {"chacha20-poly1305", "ChaCha20-Poly1305", 256, 256, 256, 8, 512}};
    /**
     * Indexed by the mode code, so entry 0 is blank and codes 1 to 7 map to JCA mode names; init
     * refuses any code outside that range.
     */
    private static final String[] MODES = {"", "CBC", "ECB", "OFB", "CFB", "CTS", "CTR", "XTS"};

    /**
     * The JCA cipher that does the work; for XTS it is the AES-ECB cipher keyed with the data half
     * of the key.
     */
    private Cipher cipher;
    private String algorithm;
    /**
     * The key the cipher is built with: a 16-byte 3DES key is stretched to 24 bytes, and for XTS
     * this ends as the first half of the key.
     */
    private byte[] key;
    private boolean decrypting;
    /**
     * Block length in bytes, taken from the BlockSize setting or from the table's block bits
     * divided by 8.
     */
    private int blockBytes;
    /**
     * The padding code in force; init forces it to 1 for stream ciphers and for CTS.
     */
    private int padding;
    /**
     * Set only for XXTEA; when it is set, run uses it instead of cipher.
     */
    private BufferedBlockCipher xxtea;
    /**
     * Set only for XTS: AES-ECB, always encrypting with the second half of the key, which turns
     * each data-unit number into its first tweak.
     */
    private Cipher tweakCipher;
    /**
     * Number of the next data unit; it goes up by one for each unit and carries over between
     * calls.
     */
    private long tweak;
    private int unitLength;

    /**
     * Matches the name against the first column, ignoring case; an unknown name throws, so callers
     * get a row or an exception, never null.
     */
    private static Object[] find(String name) {
        for (Object[] entry : ALGORITHMS) {
            if (((String) entry[0]).equalsIgnoreCase(name)) return entry;
        }
        throw new CryptoException(101, "Unsupported algorithm");
    }

    public static int defaultKeySize(String name) {
        return (Integer) find(name)[2];
    }

    public static int defaultBlockSize(String name) {
        return (Integer) find(name)[6];
    }

    public static boolean isValidKeySize(String name, int bits) {
        Object[] entry = find(name);
        // For example, Blowfish at 100 bits fails because 100 % 8 is 4, while AES at 192 passes
        // because 128 ≤ 192 ≤ 256 and 192 % 64 is 0.
        return bits >= (Integer) entry[3] && bits <= (Integer) entry[4] && bits % (Integer) entry[5] == 0;
    }

    /** The algorithm's own block size; XXTEA takes any multiple of 32 bits from 64 on. */
    public static boolean isValidBlockSize(String name, int bits) {
        // For example, XXTEA at 96 bits passes (96 ≥ 64 and 96 % 32 is 0); every other algorithm
        // accepts only its table value.
        return bits == defaultBlockSize(name) || name.equalsIgnoreCase("xxtea") && bits >= 64 && bits % 32 == 0;
    }

    /** PBKDF2 (RFC 8018) with the HMAC named by algorithm ("HMACSHA256", ...). */
    public static byte[] deriveKey(String algorithm, byte[] password, byte[] salt, int iterations, int length) {
        CryptoHash hmac = CryptoProvider.getProvider().createHmac(algorithm);
        hmac.setKey(password);
        byte[] out = new byte[length];
        // Each pass builds one HMAC-length block T. U1 is the HMAC of the salt followed by the
        // block number, counted from 1 and written as four big-endian bytes of which only the low
        // two are set.
        for (int block = 1, done = 0; done < length; block++) {
            byte[] u = hmac.process(CipherFactory.concat(salt, new byte[] {0, 0, (byte) (block >> 8), (byte) block}));
            byte[] t = u.clone();
            for (int i = 1; i < iterations; i++) {
                u = hmac.process(u);
                // T is the XOR of U1 through Uc, where each U is the HMAC of the one before it.
                for (int j = 0; j < t.length; j++) t[j] ^= u[j];
            }
            // The last block is cut to the bytes still needed: with SHA-256 (32 bytes) and a
            // length of 40, block 1 fills bytes 0–31 and only 8 bytes of block 2 are kept.
            System.arraycopy(t, 0, out, done, Math.min(t.length, length - done));
            done += t.length;
        }
        return out;
    }

    /** Sets up the cipher; params is "Name=Value," text (FeedbackSize, ChaChaInitialCounter, ...). */
    public void init(String name, byte[] key, byte[] iv, boolean decrypt, int mode, int padding, int engineId,
            String params) throws CipherException {
        Object[] entry = find(name);
        Map<String, String> settings = new HashMap<>();
        // Items without '=' are skipped; a value is everything after the first '=', and a later
        // item with the same name replaces an earlier one.
        for (String item : params.split(",")) {
            if (item.contains("=")) settings.put(item.substring(0, item.indexOf('=')), item.substring(item.indexOf('=') + 1));
        }
        this.algorithm = (String) entry[1];
        // A two-key 3DES key K1K2 becomes K1K2K1 by appending its first 8 bytes, which gives
        // DESede the 24 bytes it takes.
        this.key = key.length == 16 && name.equalsIgnoreCase("3des") ? CipherFactory.concat(key, Arrays.copyOf(key, 8)) : key;
        this.decrypting = decrypt;
        this.blockBytes = Integer.parseInt(settings.getOrDefault("BlockSize", "" + entry[6])) / 8;
        // ARCFOUR, ChaCha20, Salsa20 and ChaCha20-Poly1305 (the last also matches ChaCha.*) have
        // no blocks to pad.
        boolean stream = algorithm == null || algorithm.matches("ARCFOUR|ChaCha.*|Salsa20");
        // CTS handles a short final block by stealing ciphertext, so it also runs with no padding.
        this.padding = stream || mode == 5 ? 1 : padding;
        // This returns before the mode check, so the mode code is ignored for AEAD names and no
        // cipher exists until initAead runs.
        if (algorithm != null && (algorithm.contains("/") || algorithm.contains("Poly1305"))) {
            return; // an AEAD cipher starts in initAead
        }
        if (algorithm == null || mode < 1 || mode >= MODES.length) {
            throw new CipherException(101, "Unsupported algorithm or mode.", null);
        }
        String transformation = algorithm;
        AlgorithmParameterSpec spec = null;
        if (algorithm.equals("ChaCha20")) {
            long counter = Long.parseLong(settings.getOrDefault("ChaChaInitialCounter", "0"));
            // An 8-byte nonce selects the provider's "ChaCha" with an IvParameterSpec and no
            // counter; any other nonce goes into a ChaCha20ParameterSpec along with the initial
            // counter, cast to int.
            if (iv.length == 8) transformation = "ChaCha";
            spec = iv.length == 8 ? new IvParameterSpec(iv) : new ChaCha20ParameterSpec(iv, (int) counter);
        } else if (algorithm.equals("Salsa20")) {
            if (!settings.getOrDefault("SalsaRounds", "20").equals("20")) {
                throw new CipherException(130, "Only 20 Salsa20 rounds are supported.", null);
            }
            // Salsa20Algorithm=1 selects XSalsa20; any other value, or none, selects plain
            // Salsa20.
            transformation = "1".equals(settings.get("Salsa20Algorithm")) ? "XSalsa20" : "Salsa20";
            spec = new IvParameterSpec(iv);
        } else if (algorithm.equals("XXTEA")) {
            // cipher is left unset here; run finds xxtea non-null and uses that instead.
            xxtea = startXxtea(mode, iv, settings.get("FeedbackSize"));
            return;
        } else if (mode == 7 && algorithm.equals("AES")) {
            // The second half of the key goes to tweakCipher, which has to encrypt, so decrypting
            // is set false while it is built and restored afterwards. The first half then keys the
            // data cipher: with a 64-byte key, bytes 32–63 form the tweak key and bytes 0–31 the
            // data key.
            tweak = Long.parseLong(settings.getOrDefault("AESXTSInitialTweak", "0"));
            unitLength = Integer.parseInt(settings.getOrDefault("AESXTSDataUnitLength", "512"));
            byte[] both = this.key;
            this.key = Arrays.copyOfRange(both, both.length / 2, both.length);
            decrypting = false;
            start("AES/ECB/NoPadding", null, null);
            tweakCipher = cipher;
            this.key = Arrays.copyOf(both, both.length / 2);
            decrypting = decrypt;
            transformation = "AES/ECB/NoPadding";
        } else if (!stream) {
            // FeedbackSize=8 turns OFB or CFB into OFB8 or CFB8; any other value keeps full-block
            // feedback. For example, Blowfish with mode 4 and FeedbackSize=8 gives
            // Blowfish/CFB8/NoPadding.
            String feedback = "8".equals(settings.get("FeedbackSize")) && (mode == 3 || mode == 4) ? "8" : "";
            transformation = algorithm + "/" + MODES[mode] + feedback + "/NoPadding";
            // ECB takes no IV. A stream name such as ARCFOUR skips this branch and keeps its bare
            // name with no spec.
            spec = mode == 2 ? null : new IvParameterSpec(iv);
        }
        start(transformation, spec, null);
    }

    private BufferedBlockCipher startXxtea(int mode, byte[] iv, String feedback) throws CipherException {
        BlockCipher engine = new XxteaEngine(blockBytes);
        // The feedback width is 8 bits when FeedbackSize is 8, otherwise the whole block, e.g. 128
        // bits for a 16-byte block.
        int bits = "8".equals(feedback) ? 8 : 8 * blockBytes;
        // Codes 1, 3, 4 and 6 wrap the engine in CBC, OFB, CFB or SIC (counter mode); any other
        // code, ECB included, uses the bare engine.
        BlockCipher chain = mode == 1 ? CBCBlockCipher.newInstance(engine) : mode == 3 ? new OFBBlockCipher(engine, bits)
            : mode == 4 ? CFBBlockCipher.newInstance(engine, bits) : mode == 6 ? SICBlockCipher.newInstance(engine) : engine;
        if (mode == 5 || mode == 7) throw new CipherException(101, "Unsupported mode for XXTEA.", null);
        BufferedBlockCipher buffered = new DefaultBufferedBlockCipher(chain);
        try {
            // Bouncy Castle takes true for encryption, hence the negation; ECB gets the bare key
            // because it has no IV.
            buffered.init(!decrypting, mode == 2 ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
        } catch (IllegalArgumentException e) {
            throw new CipherException(101, e.getMessage(), e);
        }
        return buffered;
    }

    private void start(String transformation, AlgorithmParameterSpec spec, byte[] aad) throws CipherException {
        try {
            cipher = CryptoProvider.getProvider().createCipher(transformation).cipher;
            cipher.init(decrypting ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE,
                new SecretKeySpec(key, transformation.split("/")[0]), spec);
            // AAD is added only when it is non-empty, and it goes in before any data.
            if (aad != null && aad.length > 0) cipher.updateAAD(aad);
        } catch (GeneralSecurityException | CryptoException e) {
            throw new CipherException(101, KeyStoreException.describe(e), e);
        }
    }

    /** Starts an AEAD cipher (AES-GCM, ChaCha20-Poly1305) with its nonce, tag length and AAD. */
    public void initAead(byte[] iv, int tagBytes, byte[] aad) throws CipherException {
        // GCMParameterSpec takes the tag length in bits, so 16 tag bytes give 128;
        // ChaCha20-Poly1305 gets only the nonce, and tagBytes is not used.
        start(algorithm, algorithm.startsWith("AES") ? new GCMParameterSpec(8 * tagBytes, iv) : new IvParameterSpec(iv), aad);
    }

    public byte[] encrypt(byte[] data, int offset, int length, boolean last) throws CipherException {
        if (last && padding != 1) {
            // Padding is added only to the last piece. Zero padding adds nothing when the length
            // is already a whole number of blocks; the other schemes always add 1 to blockBytes
            // bytes. With 16-byte blocks, 20 bytes get 12 fill bytes and 32 bytes get 16.
            int fill = padding == 3 && length % blockBytes == 0 ? 0 : blockBytes - length % blockBytes;
            byte[] padded = Arrays.copyOfRange(data, offset, offset + length + fill);
            if (padding == 5) {
                byte[] random = new byte[fill];
                CipherFactory.randomBytes(random);
                System.arraycopy(random, 0, padded, length, fill);
            }
            // Every scheme except zero padding ends with the fill count; PKCS7 then sets every
            // fill byte to that count, while X.923 and ISO 10126 set only the last byte.
            if (padding != 3) padded[padded.length - 1] = (byte) fill;
            if (padding == 2) Arrays.fill(padded, length, padded.length, (byte) fill);
            return run(padded, 0, padded.length, true);
        }
        return run(data, offset, length, last);
    }

    public byte[] decrypt(byte[] data, int offset, int length, boolean last) throws CipherException {
        byte[] out = run(data, offset, length, last);
        // Only the last piece is unpadded. Zero padding stays in place, because a trailing zero in
        // the data cannot be told apart from fill.
        if (!last || padding == 1 || padding == 3) return out;
        int fill = out.length == 0 ? 0 : out[out.length - 1] & 0xFF;
        // The count read from the last byte must be between 1 and blockBytes and no longer than
        // the output. PKCS7 also requires every fill byte to equal the count, so a piece ending 05
        // 05 05 05 05 loses five bytes; X.923 and ISO 10126 check only the count.
        boolean bad = fill < 1 || fill > blockBytes || fill > out.length;
        for (int i = out.length - fill; padding == 2 && !bad && i < out.length; i++) bad = out[i] != (byte) fill;
        if (bad) throw new CipherException(2001, "Invalid padding.", null);
        return Arrays.copyOf(out, out.length - fill);
    }

    /**
     * AEAD data goes straight through: on the last piece doFinal adds the tag when encrypting and
     * checks it when decrypting.
     */
    public byte[] aeadEncrypt(byte[] data, int offset, int length, boolean last) throws CipherException {
        return run(data, offset, length, last);
    }

    public byte[] aeadDecrypt(byte[] data, int offset, int length, boolean last) throws CipherException {
        return run(data, offset, length, last);
    }

    private byte[] run(byte[] data, int offset, int length, boolean last) throws CipherException {
        try {
            // XTS ignores last and cuts each call into data units on its own, so the output
            // matches a single call only when every piece but the last is a multiple of
            // unitLength.
            if (tweakCipher != null) return xts(data, offset, length);
            if (xxtea != null) {
                // processBytes may hold back a partial block, so the output is cut to the bytes
                // actually written, plus whatever doFinal releases on the last piece.
                byte[] out = new byte[xxtea.getOutputSize(length)];
                int n = xxtea.processBytes(data, offset, length, out, 0);
                return Arrays.copyOf(out, n + (last ? xxtea.doFinal(out, n) : 0));
            }
            byte[] out = last ? cipher.doFinal(data, offset, length) : cipher.update(data, offset, length);
            // update returns null when it has nothing to give back, which becomes an empty array
            // here.
            return out == null ? new byte[0] : out;
        } catch (AEADBadTagException e) {
            throw new CipherException(2001, "The authentication tag does not match.", e);
        } catch (GeneralSecurityException | InvalidCipherTextException | IllegalArgumentException e) {
            throw new CipherException(105, KeyStoreException.describe(e), e);
        }
    }

    /** XTS over whole data units, the last one possibly shorter, with ciphertext stealing. */
    private byte[] xts(byte[] data, int offset, int length) throws GeneralSecurityException {
        byte[] out = new byte[length];
        for (int at = 0; at < length; at += unitLength) {
            // Each unit of up to unitLength bytes starts from its own tweak. When a unit does not
            // end on a 16-byte boundary, full leaves out the last whole block for ciphertext
            // stealing: n = 40 gives rest 8 and full 1.
            int n = Math.min(unitLength, length - at), rest = n % 16, full = n / 16 - (rest > 0 ? 1 : 0);
            byte[] t = new byte[16];
            // The unit number goes little-endian into the low 8 bytes and the upper 8 bytes stay
            // zero, so tweak 1 gives 01 followed by 15 zeros.
            for (int i = 0; i < 8; i++) t[i] = (byte) (tweak >>> 8 * i);
            tweak++;
            t = tweakCipher.doFinal(t);
            // Each whole block is processed with T, and T is then multiplied by α for the next
            // block.
            for (int j = 0; j < full; j++, t = times2(t)) {
                System.arraycopy(block(data, offset + at + 16 * j, t), 0, out, at + 16 * j, 16);
            }
            // When encrypting, the last whole block processed with T gives CC. Its first rest
            // bytes become the short final block at p+16, the leftover input bytes replace the
            // head of CC, and that block, processed with the next T, goes at p. Decryption must
            // use the two tweaks in the opposite order, hence the swap.
            if (rest > 0) {
                int p = at + 16 * full;
                byte[] next = times2(t);
                byte[] last = block(data, offset + p, decrypting ? next : t);
                System.arraycopy(last, 0, out, p + 16, rest);
                System.arraycopy(data, offset + p + 16, last, 0, rest);
                System.arraycopy(block(last, 0, decrypting ? t : next), 0, out, p, 16);
            }
        }
        return out;
    }

    private byte[] block(byte[] data, int offset, byte[] t) throws GeneralSecurityException {
        byte[] x = new byte[16];
        // The block is masked with T before and after the data cipher, which encrypts or decrypts
        // as init set it.
        for (int i = 0; i < 16; i++) x[i] = (byte) (data[offset + i] ^ t[i]);
        x = cipher.doFinal(x);
        for (int i = 0; i < 16; i++) x[i] ^= t[i];
        return x;
    }

    /** The tweak times the primitive element of GF(2^128). */
    private static byte[] times2(byte[] t) {
        byte[] r = new byte[16];
        // Shifts the 128-bit value, stored little-endian by byte, left by one bit, carrying each
        // byte's top bit into the byte above it.
        for (int i = 15; i > 0; i--) r[i] = (byte) (t[i] << 1 | (t[i - 1] & 0xFF) >>> 7);
        // A carry out of the top byte is folded back as 0x87, the reduction by x^128 + x^7 + x^2 +
        // x + 1; for example, t[15] = 0x80 with every other byte zero gives r[0] = 0x87.
        r[0] = (byte) (t[0] << 1 ^ ((t[15] & 0x80) != 0 ? 0x87 : 0));
        return r;
    }
}
