/*
 * Checks CryptoProcessor against the JDK's own Cipher for the same key, IV and data, and
 * round-trips the algorithms the JDK lacks. Each case builds a processor through the processor
 * helper, which sets the key, an optional IV and "Name=value" settings. It then runs encrypt or
 * decrypt through helpers that pass bytes by setInputData and read getOutputData. Other cases
 * cover AEAD tags, password key derivation, file and text encodings, the process-wide provider
 * switch, CipherWriteTask and the Keccak and SHAKE digests. The FIPS and named-provider cases
 * restore the provider in finally.
 */
package PrileZo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CryptoProcessor, the provider switch, CipherWriteTask and the Keccak hashes. */
class CryptoProcessorTest {
    /**
     * 41 bytes, which is no multiple of 16, so the padded modes grow it to 48 bytes and the stream
     * modes and XTS must handle a partial last block.
     */
    private static final byte[] PLAIN = "Forty-one bytes of plain text to encrypt!".getBytes(StandardCharsets.UTF_8);
    /**
     * 32 bytes, so AES gets a 256-bit key; the other algorithms take a prefix of it through
     * Arrays.copyOf.
     */
    private static final byte[] KEY = HexFormat.of().parseHex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
    /**
     * 16 bytes; Arrays.copyOf cuts it to 8 or 12 bytes where those are needed, and pads it with
     * zero bytes when 24 are asked for.
     */
    private static final byte[] IV = HexFormat.of().parseHex("a0a1a2a3a4a5a6a7a8a9aaabacadaeaf");

    /**
     * The two null constructor arguments leave the data to setInputData. A null iv skips setIv
     * altogether, and the settings go to config in the order given.
     */
    private static CryptoProcessor processor(int algorithm, byte[] key, byte[] iv, String... settings) {
        CryptoProcessor processor = new CryptoProcessor(null, null, algorithm);
        processor.setKey(key);
        if (iv != null) processor.setIv(iv);
        for (String setting : settings) processor.config(setting);
        return processor;
    }

    /**
     * The same processor may be passed again, so key, IV and settings from earlier calls carry
     * over into this one.
     */
    private static byte[] encrypt(CryptoProcessor processor, byte[] data) {
        processor.setInputData(data);
        processor.encrypt();
        return processor.getOutputData();
    }

    private static byte[] decrypt(CryptoProcessor processor, byte[] data) {
        processor.setInputData(data);
        processor.decrypt();
        return processor.getOutputData();
    }

    /**
     * The key algorithm is the transformation's first segment, for example "AES" from
     * "AES/CBC/PKCS5Padding". A null iv means no parameter spec, which ECB and ARCFOUR need.
     */
    private static byte[] jdk(String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, transformation.split("/")[0]), iv == null ? null : new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    @Test
    void aesModesGiveTheJdksCipherTextAndDecryptBack() throws Exception {
        // Each row holds the CipherMode setting, the padding mode and the matching JDK
        // transformation. Padding 0 pairs with PKCS5Padding and padding 2 pairs with NoPadding.
        String[][] modes = {{"0", "0", "AES/CBC/PKCS5Padding"}, {"1", "0", "AES/ECB/PKCS5Padding"}, {"2", "2", "AES/OFB/NoPadding"},
                {"3", "2", "AES/CFB/NoPadding"}, {"7", "2", "AES/CFB8/NoPadding"}, {"8", "2", "AES/CTR/NoPadding"}};
        for (String[] mode : modes) {
            String[] settings = {"CipherMode=" + mode[0]};
            CryptoProcessor processor = processor(0, KEY, IV, settings);
            processor.setPaddingMode(Integer.parseInt(mode[1]));
            byte[] cipherText = encrypt(processor, PLAIN);
            // Mode "1" is ECB, which takes no IV, so the JDK side gets null there.
            assertArrayEquals(jdk(mode[2], KEY, mode[0].equals("1") ? null : IV, PLAIN), cipherText, mode[2]);
            assertArrayEquals(PLAIN, decrypt(processor, cipherText), mode[2]);
        }
        // XTS: IEEE 1619 vector 1, then ciphertext stealing on a unit that is no multiple of 16
        CryptoProcessor xts = processor(0, new byte[32], null, "CipherMode=9");
        xts.setPaddingMode(2);
        assertEquals("917cf69ebd68b2ec9b9fe9a3eadda692cd43d2f59598ed858c02c2652fbf922e", HexFormat.of().formatHex(encrypt(xts, new byte[32])));
        // With a 32-byte data unit, the 41 bytes form one full unit and a 9-byte remainder.
        CryptoProcessor stealing = processor(0, KEY, null, "CipherMode=9", "XTSDataUnitLength=32", "XTSInitialTweak=5");
        stealing.setPaddingMode(2);
        byte[] stolen = encrypt(stealing, PLAIN);
        // XTS adds no padding, so the ciphertext must be exactly as long as the plain text.
        assertEquals(PLAIN.length, stolen.length);
        assertArrayEquals(PLAIN, decrypt(stealing, stolen));
    }

    @Test
    void otherAlgorithmsRoundTripAndMatchTheJdkWhereItHasThem() throws Exception {
        // DESede and Blowfish have 64-bit blocks, so they take only the first 8 IV bytes.
        byte[] iv8 = Arrays.copyOf(IV, 8);
        // DESede takes a 24-byte key.
        assertArrayEquals(jdk("DESede/CBC/PKCS5Padding", Arrays.copyOf(KEY, 24), iv8, PLAIN), encrypt(processor(8, Arrays.copyOf(KEY, 24), iv8), PLAIN));
        assertArrayEquals(jdk("Blowfish/CBC/PKCS5Padding", Arrays.copyOf(KEY, 16), iv8, PLAIN), encrypt(processor(1, Arrays.copyOf(KEY, 16), iv8), PLAIN));
        // ARCFOUR is a stream cipher with no IV, so both sides get null.
        assertArrayEquals(jdk("ARCFOUR", Arrays.copyOf(KEY, 16), null, PLAIN), encrypt(processor(6, Arrays.copyOf(KEY, 16), null), PLAIN));
        // algorithm id, key bytes, IV bytes, settings: RC2, CAST5, IDEA, XTEA, XXTEA (CBC, 128-bit blocks; CTR),
        // Twofish, ChaCha20 (both nonces), XSalsa20
        Object[][] cases = {{5, 16, 8, ""}, {2, 16, 8, ""}, {4, 16, 8, ""}, {7, 16, 8, ""}, {-7, 16, 16, "BlockSize=128"},
                {-7, 16, 8, "CipherMode=8"}, {9, 32, 16, ""},
                {11, 32, 12, "IVLength=12"}, {11, 32, 8, "IVLength=8"}, {12, 32, 24, ""}};
        // Math.abs maps -7 to id 7, but the TEA-type check below compares the signed value. So the
        // -7 rows keep the default TEA type, and only the 7 row gets setTeaType(1).
        for (Object[] c : cases) {
            CryptoProcessor processor = processor(Math.abs((Integer) c[0]), Arrays.copyOf(KEY, (Integer) c[1]), Arrays.copyOf(IV, (Integer) c[2]));
            // Rows with an empty settings string skip config entirely.
            if (!((String) c[3]).isEmpty()) processor.config((String) c[3]);
            if ((Integer) c[0] == 7) processor.setTeaType(1);
            byte[] cipherText = encrypt(processor, PLAIN);
            // Only the first 41 bytes are compared, because padded modes return a longer array.
            assertFalse(Arrays.equals(PLAIN, Arrays.copyOf(cipherText, PLAIN.length)), "algorithm " + c[0]);
            assertArrayEquals(PLAIN, decrypt(processor, cipherText), "algorithm " + c[0]);
        }
    }

    @Test
    void aeadModesKeepTheTagApartAndRefuseAWrongOne() throws Exception {
        // CipherMode 6 with a 12-byte IV. The hex AAD "0a0b0c" is the same as the bytes {10, 11,
        // 12} given to the JDK below.
        CryptoProcessor gcm = processor(0, KEY, Arrays.copyOf(IV, 12), "CipherMode=6", "AdditionalAuthData=0a0b0c");
        byte[] cipherText = encrypt(gcm, PLAIN);
        Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, Arrays.copyOf(IV, 12)));
        jdk.updateAAD(new byte[] {10, 11, 12});
        byte[] expected = jdk.doFinal(PLAIN);
        // The JDK appends its 16-byte tag to the ciphertext, but the processor returns only the
        // ciphertext, so just the first 41 bytes are compared.
        assertArrayEquals(Arrays.copyOf(expected, PLAIN.length), cipherText);
        // The tag is bytes 41 to 56 of the JDK's output, in hex.
        String tag = HexFormat.of().formatHex(expected, PLAIN.length, expected.length);
        assertEquals(tag, gcm.getAuthTag());
        // Encrypting a second time with an unchanged key and IV must throw.
        assertThrows(CryptoException.class, () -> encrypt(gcm, PLAIN), "same key and IV again");
        // the tag read last is not kept over a new encryption or a tag set
        gcm.setIv(Arrays.copyOfRange(IV, 4, 16));
        encrypt(gcm, PLAIN);
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(IV, 4, 16)));
        jdk.updateAAD(new byte[] {10, 11, 12});
        byte[] again = jdk.doFinal(PLAIN);
        assertEquals(HexFormat.of().formatHex(again, PLAIN.length, again.length), gcm.getAuthTag());
        // A tag set by hand replaces the one the last encryption produced.
        gcm.setAuthTag(tag);
        assertEquals(tag, gcm.getAuthTag());

        // Decryption gets the expected tag through the AuthTag setting and must check it.
        CryptoProcessor open = processor(0, KEY, Arrays.copyOf(IV, 12), "CipherMode=6", "AdditionalAuthData=0a0b0c", "AuthTag=" + tag);
        assertArrayEquals(PLAIN, decrypt(open, cipherText));
        // This processor has no AAD, so the check must fail. It expects code 128, the same code as
        // the wrong-password case below.
        CryptoProcessor wrong = processor(0, KEY, Arrays.copyOf(IV, 12), "CipherMode=6", "AuthTag=" + tag);
        assertEquals(128, assertThrows(CryptoException.class, () -> decrypt(wrong, cipherText)).getCode());

        // With IncludeAuthTag, the 16-byte tag travels inside the output: 41 + 16 = 57 bytes. A
        // new processor with the same settings can then decrypt it.
        CryptoProcessor chacha = processor(11, KEY, Arrays.copyOf(IV, 12), "ChaChaAEAD=true", "IncludeAuthTag=true");
        byte[] sealed = encrypt(chacha, PLAIN);
        assertEquals(PLAIN.length + 16, sealed.length);
        assertArrayEquals(PLAIN, decrypt(processor(11, KEY, Arrays.copyOf(IV, 12), "ChaChaAEAD=true", "IncludeAuthTag=true"), sealed));
    }

    @Test
    void keyPasswordDerivesKeyAndIvByPbkdf2OrPbkdf1() throws Exception {
        CryptoProcessor processor = new CryptoProcessor(null, null, 0);
        processor.setKeyPassword("password");
        processor.config("KeyPasswordAlgorithm=HMAC-SHA256");
        processor.config("KeyPasswordSalt=0102030405060708");
        // IncludeIV puts the IV in front of the ciphertext, as the concat in the expected value
        // shows.
        processor.setIncludeIV(true);
        // 48 derived bytes with 10000 iterations: the first 32 become the AES key and the next 16
        // the IV.
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                new PBEKeySpec("password".toCharArray(), HexFormat.of().parseHex("0102030405060708"), 10000, 48 * 8)).getEncoded();
        byte[] expected = jdk("AES/CBC/PKCS5Padding", Arrays.copyOf(derived, 32), Arrays.copyOfRange(derived, 32, 48), PLAIN);
        // The expected output is the IV followed by the JDK's CBC ciphertext.
        assertArrayEquals(CipherFactory.concat(Arrays.copyOfRange(derived, 32, 48), expected), encrypt(processor, PLAIN));
        // a salt that is no hex is taken as its text
        processor.config("KeyPasswordSalt=NaCl-salt");
        derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                new PBEKeySpec("password".toCharArray(), "NaCl-salt".getBytes(StandardCharsets.US_ASCII), 10000, 48 * 8)).getEncoded();
        expected = jdk("AES/CBC/PKCS5Padding", Arrays.copyOf(derived, 32), Arrays.copyOfRange(derived, 32, 48), PLAIN);
        assertArrayEquals(CipherFactory.concat(Arrays.copyOfRange(derived, 32, 48), expected), encrypt(processor, PLAIN));

        // No KeyPasswordAlgorithm or salt is set here. Only the round trip is checked: a second
        // processor with the same password must derive the same key and IV.
        CryptoProcessor md5 = new CryptoProcessor(null, null, 0);
        md5.setKeyPassword("password");
        byte[] cipherText = encrypt(md5, PLAIN);
        CryptoProcessor again = new CryptoProcessor(null, null, 0);
        again.setKeyPassword("password");
        assertArrayEquals(PLAIN, decrypt(again, cipherText));
        // The other password derives other keys, so decryption fails with code 128.
        again.setKeyPassword("wrong");
        assertEquals(128, assertThrows(CryptoException.class, () -> decrypt(again, cipherText)).getCode());
    }

    @Test
    void filesAreEncodedAndNotOverwritten(@TempDir Path dir) throws Exception {
        Path in = Files.write(dir.resolve("in.txt"), PLAIN);
        // EncryptedDataEncoding 2 writes the ciphertext as hex text, as the file read below shows.
        CryptoProcessor processor = processor(0, KEY, IV, "EncryptedDataEncoding=2");
        processor.setInputFile(in.toString());
        processor.setOutputFile(dir.resolve("out.hex").toString());
        processor.encrypt();
        String hex = Files.readString(dir.resolve("out.hex"));
        assertEquals(HexFormat.of().formatHex(jdk("AES/CBC/PKCS5Padding", KEY, IV, PLAIN)), hex);
        processor.setInputFile(in.toString());
        processor.setOutputFile(dir.resolve("out.hex").toString());
        // The output file now exists, so the same call is refused with code 111 and the file is
        // kept.
        assertEquals(111, assertThrows(CryptoException.class, processor::encrypt).getCode());
        // an output file that cannot be made leaves no input open for the next call
        processor.setOutputFile(dir.resolve("no/such/folder/out.hex").toString());
        assertEquals(306, assertThrows(CryptoException.class, processor::encrypt).getCode());
        byte[] other = "Other plain text".getBytes(StandardCharsets.UTF_8);
        // The failed call above must not block this one: new input and output files encrypt
        // normally.
        processor.setInputFile(Files.write(dir.resolve("other.txt"), other).toString());
        processor.setOutputFile(dir.resolve("other.hex").toString());
        processor.encrypt();
        assertEquals(HexFormat.of().formatHex(jdk("AES/CBC/PKCS5Padding", KEY, IV, other)), Files.readString(dir.resolve("other.hex")));
    }

    @Test
    void base64OutputIsOneTextOfTheWholeCipherText() {
        // 1000 bytes pad to 1008, a multiple of the 16-byte block.
        byte[] data = new byte[1000];
        Arrays.fill(data, (byte) 'x');
        for (String encoding : new String[] {"1", "3"}) {
            CryptoProcessor processor = new CryptoProcessor(null, null, 0);
            processor.setKeyPassword("password");
            processor.config("EncryptedDataEncoding=" + encoding);
            String text = new String(encrypt(processor, data), StandardCharsets.US_ASCII);
            // Encoding 1 is decoded as standard Base64 and encoding 3 as URL-safe Base64. Decoding
            // the whole text in one call works only if the output is a single Base64 text and not
            // several joined ones.
            byte[] cipherText = (encoding.equals("1") ? java.util.Base64.getDecoder() : java.util.Base64.getUrlDecoder()).decode(text);
            assertEquals(0, cipherText.length % 16);
            CryptoProcessor again = new CryptoProcessor(null, null, 0);
            again.setKeyPassword("password");
            again.config("EncryptedDataEncoding=" + encoding);
            assertArrayEquals(data, decrypt(again, text.getBytes(StandardCharsets.US_ASCII)));
        }
    }

    @Test
    void fipsModeRefusesWhatFipsDoesNotApprove() {
        CryptoProcessor aes = processor(0, KEY, IV, "UseFIPSCompliantAPI=true");
        try {
            // config with a bare name reads the setting back instead of setting it.
            assertEquals("true", aes.config("UseFIPSCompliantAPI"));
            // The setting switches the process-wide provider, not just this processor.
            assertTrue(CryptoProvider.getProvider() instanceof FipsCryptoProvider);
            // AES stays allowed: 41 bytes pad to 48.
            assertEquals(48, encrypt(aes, PLAIN).length);
            // Algorithm 1, the one matched against Blowfish above, is refused with code 501.
            assertEquals(501, assertThrows(CryptoException.class, () -> encrypt(processor(1, KEY, IV), PLAIN)).getCode());
            CryptoProcessor pbkdf1 = new CryptoProcessor(null, null, 0);
            pbkdf1.setKeyPassword("password");
            pbkdf1.config("KeyPasswordAlgorithm=SHA1");
            // The SHA1 password algorithm and a plain MD5 hash are both refused with code 4001.
            assertEquals(4001, assertThrows(CryptoException.class, () -> encrypt(pbkdf1, PLAIN)).getCode());
            assertEquals(4001, assertThrows(CryptoException.class, () -> CipherFactory.createHash("MD5")).getCode());
        } finally {
            // The provider is shared by every processor, so it is switched back even if an
            // assertion fails.
            aes.config("UseFIPSCompliantAPI=false");
        }
        assertTrue(CryptoProvider.getProvider() instanceof DefaultCryptoProvider);
    }

    @Test
    void namedProvidersHandOutOnlyWhatTheirProviderHas() {
        try {
            // Under "SUN", SHA256 is available but neither the AES/CBC/NoPadding cipher nor
            // RIPEMD160 is.
            CryptoProvider.setProvider("SUN");
            assertEquals(32, CipherFactory.createHash("SHA256").process(PLAIN).length);
            assertThrows(CryptoException.class, () -> CryptoProvider.getProvider().createCipher("AES/CBC/NoPadding"));
            assertThrows(CryptoException.class, () -> CipherFactory.createHash("RIPEMD160"));
            CryptoProvider.setProvider("BC");
            assertEquals(20, CipherFactory.createHash("RIPEMD160").process(PLAIN).length);
            // An unknown provider name throws a KeyStoreException with code 202 and leaves "BC" in
            // place.
            assertEquals(202, assertThrows(KeyStoreException.class, () -> CryptoProvider.setProvider("NoSuchProvider")).getCode());
            assertEquals("BC", CryptoProvider.getProvider().getName());
        } finally {
            // An empty name restores the default provider, which gives RIPEMD160 again afterwards.
            CryptoProvider.setProvider("");
        }
        assertEquals(20, CipherFactory.createHash("RIPEMD160").process(PLAIN).length);
    }

    @Test
    void cipherWriteTaskEncryptsTheStreamBufferIntoItsOutput() throws Exception {
        // The stream holds the transformation and IV. Written bytes wait in its buffer until the
        // task encrypts them into getOutput.
        CipherStream stream = new CipherStream("AES/CBC/PKCS5Padding", IV);
        stream.write(PLAIN);
        new CipherWriteTask(stream, new CipherKey(KEY)).run();
        assertArrayEquals(jdk("AES/CBC/PKCS5Padding", KEY, IV, PLAIN), stream.getOutput().toByteArray());

        CipherStream bad = new CipherStream("AES/CBC/PKCS5Padding", IV);
        bad.write(PLAIN);
        // A 5-byte key is no valid AES key. run wraps the InvalidKeyException in a
        // RuntimeException and writes nothing to the output.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new CipherWriteTask(bad, new CipherKey(new byte[5])).run());
        assertTrue(e.getCause() instanceof java.security.InvalidKeyException);
        assertEquals(0, bad.getOutput().size());
    }

    @Test
    void keccak224AndShake256GiveTheKnownDigests() {
        // The digest of empty input is checked twice, once on the class directly and once looked
        // up by name through CipherFactory.
        assertEquals("f71837502ba8e10837bdd8d365adb85591895602fc552b48b7390abd",
                HexFormat.of().formatHex(new Keccak224Digest().process(new byte[0])));
        assertEquals("f71837502ba8e10837bdd8d365adb85591895602fc552b48b7390abd",
                HexFormat.of().formatHex(CipherFactory.createDigest("KECCAK-224").process(new byte[0])));
        Shake256 shake = new Shake256();
        // init(256) and then a digest of zero bytes from offset 0 must give 32 bytes.
        shake.init(256);
        assertEquals("46b9dd2b0ba88d13233b3feb743eeb243fcd52ea62b81b82b50c27646ed5762f",
                HexFormat.of().formatHex(shake.digest(new byte[0], 0, 0)));
    }
}
