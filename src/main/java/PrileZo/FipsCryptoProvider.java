package PrileZo;

/**
 * The FIPS crypto provider: the JDK's providers, handing out only the algorithms that FIPS 140
 * approves (AES, 3DES, SHA-1, SHA-2, SHA-3, their HMACs, RSA and ECDSA signatures, DRBG random).
 */
class FipsCryptoProvider extends DefaultCryptoProvider {
    private static final String[] APPROVED = {
        "AES", "DESEDE", "SHA-", "SHA3-", "HMACSHA", "SHA1WITH", "SHA224WITH", "SHA256WITH", "SHA384WITH",
        "SHA512WITH", "DRBG", "PKCS12"};

    public String getName() {
        return "FIPS Crypto Provider";
    }

    @Override
    protected boolean allows(String algorithm) {
        String name = algorithm.toUpperCase();
        for (String prefix : APPROVED) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    @Override
    public CryptoRandom createRandom(String name) {
        return super.createRandom(name == null ? "DRBG" : name);
    }
}
