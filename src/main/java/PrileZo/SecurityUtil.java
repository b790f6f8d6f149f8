package PrileZo;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.math.BigInteger;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Key and store helpers of the PKCS#12 readers. */
class SecurityUtil {
    /** The bytes of base64 or PEM text. */
    public static byte[] decodeText(String text) {
        try {
            return CharsetUtils.decode(1, CharsetUtils.toBytes(text));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The text folded for a case-insensitive comparison. */
    public static String normalizeCase(String text) {
        return text.toLowerCase();
    }

    /** Puts the certificates that issued no other certificate of the list (the leaves) last. */
    public static void orderCertificates(Vector certificates) {
        Vector issuers = new Vector();
        for (Object entry : certificates) {
            Certificate c = ((CertificateEntry) entry).certificate;
            if (!c.x509.getIssuerX500Principal().equals(c.x509.getSubjectX500Principal())) issuers.add(c.x509.getIssuerX500Principal());
        }
        Vector leaves = new Vector();
        for (Object entry : certificates) {
            if (!issuers.contains(((CertificateEntry) entry).certificate.x509.getSubjectX500Principal())) leaves.add(entry);
        }
        certificates.removeAll(leaves);
        certificates.addAll(leaves);
    }

    /** A KeyFactory from the JDK, or from Bouncy Castle for the curves the JDK lacks. */
    public static KeyFactory getKeyFactory(String algorithm) throws Exception {
        try {
            return KeyFactory.getInstance(algorithm);
        } catch (java.security.NoSuchAlgorithmException e) {
            return KeyFactory.getInstance(algorithm, DefaultCryptoProvider.BOUNCY_CASTLE);
        }
    }

    /** Reads a PKCS#8 EC (type 3) or Ed25519/Ed448 (type 4) key. */
    public static void loadKey(AsnEcKey key, int type, byte[] pkcs8) {
        PrivateKeyInfo info = new PrivateKeyInfo();
        info.decode(pkcs8);
        EcKeyPair pair = new EcKeyPair();
        if (info.algorithm.oid.value.equals("1.2.840.10045.2.1")) {
            pair.setCurveOid(new DerReader(info.algorithm.parameters.getEncoded()).readOid());
            pair.privateKey = new DerReader(info.privateKey.value).readElement().getElement(1).content();
            key.algorithm = "EC";
        } else {
            pair.setCurveOid(info.algorithm.oid.value);
            pair.encodedPrivateKey = new DerReader(info.privateKey.value).readOctetString();
            key.algorithm = pair.isEd25519() ? "Ed25519" : "Ed448";
        }
        if (pair.curveId < 0) throw new KeyStoreException(280, "Error decoding key: Unsupported EC curve.");
        pair.computePublicKey();
        key.pkcs8 = pkcs8;
        key.keyPair = pair;
    }

    /** Reads a PEM "PRIVATE KEY" (PKCS#8); an RSA key is left unread (RsaSigner reads it). */
    public static void loadKey(AsnEcKey key, String pem) {
        byte[] der = decodeText(pem);
        PrivateKeyInfo info = new PrivateKeyInfo();
        info.decode(der);
        if (info.algorithm.oid.value.equals("1.2.840.113549.1.1.1")) return;
        loadKey(key, info.algorithm.oid.value.equals("1.2.840.10045.2.1") ? 3 : 4, der);
    }

    /** The key as JCA keys, built by the given provider or the default ones. */
    public static KeyPair buildKeyPair(AsnEcKey key, Provider provider) throws Exception {
        KeyFactory factory = provider != null ? KeyFactory.getInstance(key.algorithm, provider) : getKeyFactory(key.algorithm);
        PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(key.pkcs8));
        EcKeyPair pair = key.keyPair;
        if (privateKey instanceof ECPrivateKey) {
            ECPoint w = new ECPoint(new BigInteger(1, pair.publicX), new BigInteger(1, pair.publicY));
            return new KeyPair(factory.generatePublic(new ECPublicKeySpec(w, ((ECPrivateKey) privateKey).getParams())), privateKey);
        }
        DerReader algorithm = new DerReader();
        algorithm.writeOid(pair.getCurveOid());
        DerReader spki = new DerReader();
        spki.writeTagged(algorithm.toByteArray(), 0x30);
        spki.writeTagged(CipherFactory.concat(new byte[1], pair.encodedPublicKey), 3);
        DerReader sequence = new DerReader();
        sequence.writeTagged(spki.toByteArray(), 0x30);
        return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(sequence.toByteArray())), privateKey);
    }

    /**
     * PBES2 decryption: the key by PBKDF2 with the PRF ("hmacsha256"), then the cipher
     * ("AES-256-CBC", "AES-128-CBC", "DES-EDE3-CBC") with the IV. The password is UTF-8.
     */
    public static byte[] decryptPbes2(byte[] data, String password, String cipherName, byte[] salt, boolean encrypt,
            String prf, int iterations, byte[] iv) {
        try {
            boolean aes = cipherName.startsWith("AES");
            int keyLength = aes ? Integer.parseInt(cipherName.substring(4, 7)) / 8 : 24;
            byte[] key = CipherEngine.deriveKey(prf, password.getBytes(java.nio.charset.StandardCharsets.UTF_8), salt, iterations, keyLength);
            String algorithm = aes ? "AES" : "DESede";
            Cipher cipher = CryptoProvider.getProvider().createCipher(algorithm + "/CBC/PKCS5Padding").cipher;
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new KeyStoreException(e, 271, "Cannot open certificate store: The specified password is not correct.");
        }
    }
}
