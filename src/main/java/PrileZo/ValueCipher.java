package PrileZo;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts values under a key: AES (CryptoProcessor) with the key and IV derived from the key as a
 * password, the value's UTF-8 bytes in, hex text out. CryptoProcessor with the same password and
 * hex encoding decrypts it.
 */
public class ValueCipher {
    private final String key;

    public ValueCipher(String key) {
        this.key = key;
    }

    public String encrypt(String value) throws CryptoException {
        CryptoProcessor processor = new CryptoProcessor(null, null, 0);
        processor.setKeyPassword(key);
        processor.setHexEncoded(true);
        processor.setInputData(value.getBytes(StandardCharsets.UTF_8));
        processor.encrypt();
        return new String(processor.getOutputData(), StandardCharsets.US_ASCII);
    }
}
