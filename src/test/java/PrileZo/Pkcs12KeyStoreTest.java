/*
 * Checks the driver's own PKCS#12 readers, Pkcs12KeyStore and Pkcs12Store, against the JDK's
 * KeyStore. The PFX files come from keytool or openssl and cover several PBE schemes, empty
 * passwords, unencrypted key bags, Ed25519 keys and a wrong password. LoginTest also calls pfx,
 * emptyPassword and run, after pointing the static dir at its own temp dir. DerSequence and
 * TaggedSequence are checked by round trips against an EdDSA signature and Bouncy Castle's EC
 * private key parser.
 */
package PrileZo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The built-in PKCS#12 readers on PFX files made by the JDK's keytool. */
class Pkcs12KeyStoreTest {
    /**
     * Static so the helpers can be called without an instance. JUnit fills it when this class
     * runs, and any other caller has to set it first.
     */
    @TempDir
    static Path dir;

    /** Makes a PFX with keytool; settings are keytool -J-D... options choosing the PBE schemes. */
    static Path pfx(String name, String keyAlgorithm, String password, String... settings) throws Exception {
        // The file is named after name, so two calls with the same name overwrite one another.
        Path file = dir.resolve(name + ".pfx");
        // The key and the store share one password, and -validity 2 makes the certificate last two
        // days.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", name, "-keyalg", keyAlgorithm, "-dname", "CN=" + name + ",O=Example", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", password, "-keypass", password));
        // EC keys are pinned to secp256r1, so every EC file made here uses one curve. Other
        // algorithms take keytool's defaults.
        if (keyAlgorithm.equals("EC")) command.addAll(List.of("-groupname", "secp256r1"));
        // Each setting becomes a system property of keytool's JVM. This is how the keystore.pkcs12
        // properties choose the protection algorithms.
        for (String setting : settings) command.add("-J-D" + setting);
        run(command.toArray(new String[0]));
        return file;
    }

    /**
     * Gives the reference key from the JDK's reader. It takes the first alias, so it fits only
     * single-entry files.
     */
    static PrivateKey jdkKey(Path file, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            store.load(in, password.toCharArray());
        }
        String alias = store.aliases().nextElement();
        return (PrivateKey) store.getKey(alias, password.toCharArray());
    }

    @Test
    void readsKeysAndCertificatesUnderEachPbeScheme() throws Exception {
        // The empty scheme is keytool's default. The others are the legacy set, then RC4, RC2 and
        // unencrypted-certificate combinations chosen through the keystore.pkcs12 properties.
        String[][] schemes = {{}, {"keystore.pkcs12.legacy"},
                {"keystore.pkcs12.keyProtectionAlgorithm=PBEWithSHA1AndRC4_128", "keystore.pkcs12.certProtectionAlgorithm=PBEWithSHA1AndRC4_40"},
                {"keystore.pkcs12.keyProtectionAlgorithm=PBEWithSHA1AndRC2_128", "keystore.pkcs12.certProtectionAlgorithm=PBEWithSHA1AndRC2_40"},
                {"keystore.pkcs12.keyProtectionAlgorithm=PBEWithSHA1AndRC4_40", "keystore.pkcs12.certProtectionAlgorithm=NONE"}};
        // n numbers the files, so each of the ten pfx calls (five schemes times two algorithms)
        // writes a fresh file.
        int n = 0;
        for (String[] scheme : schemes) {
            for (String algorithm : new String[] {"RSA", "EC"}) {
                Path file = pfx("k" + n++, algorithm, "changeit", scheme);
                Pkcs12KeyStore store = new Pkcs12KeyStore(false);
                store.load(1, Files.readAllBytes(file), "changeit");
                // findAlias with '*' has to return an alias that containsAlias then recognises.
                String alias = store.findAlias("*", new byte[0]);
                assertTrue(store.containsAlias(alias), alias);
                // The key bytes have to equal the JDK's exactly. The scheme list serves as the
                // failure message.
                assertArrayEquals(jdkKey(file, "changeit").getEncoded(), store.getPrivateKey(alias).getEncoded(), String.join(",", scheme));
                List<String> subjects = new ArrayList<>();
                store.listEntries((pem, subject, alg, issuer, hasKey) -> subjects.add(subject + " " + alg + " " + hasKey));
                // n has already been incremented, so n - 1 is this file's number. Exactly one
                // entry is expected, with its algorithm and a key.
                assertEquals(List.of("CN=k" + (n - 1) + ",O=Example " + algorithm + " true"), subjects);
            }
        }
    }

    /** A copy of a PFX under an empty password, its keys under a legacy PKCS#12 PBE scheme. */
    static Path emptyPassword(Path file, String scheme) throws Exception {
        // The source is opened with the fixed password that pfx uses, so only files made with that
        // password can be copied.
        KeyStore source = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            source.load(in, "changeit".toCharArray());
        }
        KeyStore copy = KeyStore.getInstance("PKCS12");
        copy.load(null, null);
        for (String alias : java.util.Collections.list(source.aliases())) {
            // Each entry is protected again under an empty password with the given PBE algorithm.
            // The null parameters leave the choice of that algorithm's parameters to the provider.
            copy.setEntry(alias, source.getEntry(alias, new KeyStore.PasswordProtection("changeit".toCharArray())),
                    new KeyStore.PasswordProtection(new char[0], scheme, null));
        }
        Path out = dir.resolve("empty-" + file.getFileName());
        try (java.io.FileOutputStream stream = new java.io.FileOutputStream(out.toFile())) {
            // The store is also saved under the empty password, so both the store and its keys use
            // it.
            copy.store(stream, new char[0]);
        }
        return out;
    }

    @Test
    void emptyPasswordOpensLegacyAndPbes2Keys() throws Exception {
        // One legacy PKCS#12 scheme and one PBES2 scheme. The file names come from the scheme
        // names' lengths, 20 and 27, which makes them e20 and e27.
        for (String scheme : new String[] {"PBEWithSHA1AndDESede", "PBEWithHmacSHA256AndAES_256"}) {
            Path file = emptyPassword(pfx("e" + scheme.length(), "RSA", "changeit"), scheme);
            Pkcs12KeyStore store = new Pkcs12KeyStore(true);
            store.load(1, Files.readAllBytes(file), "");
            assertEquals("RSA", store.getPrivateKey(store.findAlias("*", new byte[0])).getAlgorithm(), scheme);
        }
        // OpenSSL encodes the empty password as the two-byte terminator alone
        Path key = dir.resolve("o.key"), cert = dir.resolve("o.crt"), file = dir.resolve("o.pfx");
        // Needs openssl on the path; run fails the test if openssl exits with anything other than
        // 0.
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key.toString(), "-out", cert.toString(),
                "-subj", "/CN=openssl", "-days", "1");
        // pass: with nothing after it gives the empty password, and both the key bag and the
        // certificate bag use PBE-SHA1-3DES.
        run("openssl", "pkcs12", "-export", "-inkey", key.toString(), "-in", cert.toString(), "-out", file.toString(),
                "-passout", "pass:", "-keypbe", "PBE-SHA1-3DES", "-certpbe", "PBE-SHA1-3DES");
        Pkcs12KeyStore store = new Pkcs12KeyStore(true);
        store.load(1, Files.readAllBytes(file), "");
        assertEquals("RSA", store.getPrivateKey(store.findAlias("openssl", new byte[0])).getAlgorithm());
    }

    @Test
    void keyInAPlainKeyBagIsReadLikeAnEncryptedOne() throws Exception {
        Path key = dir.resolve("p.key"), cert = dir.resolve("p.crt"), file = dir.resolve("p.pfx");
        // Makes an unencrypted P-256 key and a self-signed certificate for it.
        run("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes", "-keyout", key.toString(),
                "-out", cert.toString(), "-subj", "/CN=plain", "-days", "1");
        // NONE for both PBEs stores the key in a plain key bag and the certificate unencrypted,
        // while the password still protects the file's integrity.
        run("openssl", "pkcs12", "-export", "-inkey", key.toString(), "-in", cert.toString(), "-out", file.toString(),
                "-passout", "pass:changeit", "-keypbe", "NONE", "-certpbe", "NONE");
        // The expected private scalar is read straight from the PEM key that openssl wrote.
        BigInteger s = ((ECPrivateKey) SecurityUtil.getKeyFactory("EC").generatePrivate(
                new PKCS8EncodedKeySpec(SecurityUtil.decodeText(Files.readString(key))))).getS();
        Pkcs12KeyStore store = new Pkcs12KeyStore(false);
        store.load(1, Files.readAllBytes(file), "changeit");
        String alias = store.findAlias("plain", new byte[0]);
        assertEquals(3, store.getKeyType());
        assertEquals(s, ((ECPrivateKey) store.getPrivateKey(alias)).getS());
        // The PEM from getPemKey has to load back into an AsnEcKey holding the same scalar. Signum
        // 1 makes BigInteger read the bytes as unsigned.
        AsnEcKey pem = new AsnEcKey();
        SecurityUtil.loadKey(pem, store.getPemKey(alias));
        assertEquals(s, new BigInteger(1, pem.keyPair.privateKey));
    }

    static void run(String... command) throws Exception {
        // Merges stderr into stdout and reads all of it before waiting, so the process cannot
        // stall on a full pipe. The output becomes the failure message if the exit code is not 0.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }

    @Test
    void ed25519KeyGetsItsPublicKeyDerivedInBothReaders() throws Exception {
        // Both readers read the same Ed25519 file, and the PEM each one produces has to match.
        Path file = pfx("ed", "Ed25519", "changeit");
        Pkcs12Store store = new Pkcs12Store();
        store.load(Files.readAllBytes(file), "changeit");
        Pkcs12KeyStore keyStore = new Pkcs12KeyStore(true);
        keyStore.load(1, Files.readAllBytes(file), "changeit");
        String pem = keyStore.getPemKey(keyStore.findAlias("*", new byte[0]));
        assertEquals(pem, store.privateKeys.get(0));
        // the derived [1] public key is a well-formed BIT STRING holding the JDK's public key
        byte[] publicKey = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(SecurityUtil.decodeText(pem)).getPublicKeyData().getOctets();
        KeyStore jdk = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            jdk.load(in, "changeit".toCharArray());
        }
        byte[] encoded = jdk.getCertificate("ed").getPublicKey().getEncoded();
        // The JDK's X.509 encoding ends with the raw 32-byte Ed25519 public key, so only its last
        // 32 bytes are compared.
        assertArrayEquals(java.util.Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length), publicKey);
        // Pkcs12Store's own key pair has to hold the same public key.
        assertArrayEquals(publicKey, store.privateKey.toKeyPair().encodedPublicKey);
    }

    @Test
    void derSequenceAndTaggedSequenceCodeSignaturesAndEcPrivateKeys() throws Exception {
        // Signs three bytes with a freshly generated key, and the result is then read as a
        // sequence of two integers.
        byte[] signature = new EdDsaSigner() {{ setMode(1); setKeyParams(EcKeyPair.generateKeyPair(0)); }}.sign(new byte[] {1, 2, 3});
        DerSequence pair = new DerSequence();
        // decode returns how many bytes it used, and that has to be the whole signature.
        assertEquals(signature.length, pair.decode(signature, 0));
        PointPair expected = new PointPair();
        // splitEncoded gives the reference halves, which have to match the r and s that
        // DerSequence read.
        assertTrue(CipherFactory.splitEncoded(signature, expected));
        assertArrayEquals(expected.first, pair.r.value);
        assertArrayEquals(expected.second, pair.s.value);
        DerOutputStream out = new DerOutputStream();
        pair.encode(out);
        // Encoding again has to give back exactly the original signature bytes.
        assertArrayEquals(signature, out.toByteArray());

        OidElement curve = new OidElement();
        // The content bytes of an OID, whose dotted form the parse below checks.
        curve.value = new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x03, 0x01, 0x07};
        TaggedSequence key = new TaggedSequence(curve);
        // Version 1 and a three-byte private key; no public key is set.
        key.versionField.value = new byte[] {1};
        key.privateKeyField.value = new byte[] {9, 8, 7};
        out = new DerOutputStream();
        key.encode(out);
        org.bouncycastle.asn1.sec.ECPrivateKey parsed = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(out.toByteArray());
        // Bouncy Castle reads the key octets 9, 8, 7 as one unsigned integer, which is 0x090807.
        assertEquals(BigInteger.valueOf(0x090807), parsed.getKey());
        assertEquals("1.2.840.10045.3.1.7", parsed.getParametersObject().toString());
        TaggedSequence back = new TaggedSequence(new OidElement());
        // Decoding into a TaggedSequence built with an empty OidElement has to succeed and get the
        // key octets back.
        back.decode(out.toByteArray(), 0);
        assertTrue(back.decoded);
        assertArrayEquals(new byte[] {9, 8, 7}, back.privateKeyField.value);
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        // The file is made under the legacy scheme and then opened with a different password.
        Path file = pfx("wrong", "RSA", "changeit", "keystore.pkcs12.legacy");
        Pkcs12KeyStore store = new Pkcs12KeyStore(true);
        KeyStoreException e = assertThrows(KeyStoreException.class, () -> store.load(1, Files.readAllBytes(file), "nottheone"));
        // The failure is a KeyStoreException, and its message starts with the text the assertion
        // names.
        assertTrue(e.getMessage().startsWith("Cannot open certificate store"), e.getMessage());
    }
}
