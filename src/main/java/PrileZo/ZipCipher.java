package PrileZo;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The two zip encryptions: traditional PKWARE (a 12-byte header whose last byte checks the
 * password) and WinZip AES (a salt and a 2-byte password verifier, keys from PBKDF2-HMAC-SHA1 with
 * 1000 rounds, AES in counter mode with a little-endian counter from 1, and the first 10 bytes of
 * an HMAC-SHA1 of the encrypted data after it). The streams encrypt what is written to them and
 * decrypt what is read from them.
 */
class ZipCipher {
    static final SecureRandom RANDOM = new SecureRandom();
    private static final int[] CRC_TABLE = new int[256];
    private int key0 = 0x12345678;
    private int key1 = 0x23456789;
    private int key2 = 0x34567890;
    private Cipher block;
    private Mac mac;
    private byte[] verifier;
    private final byte[] counter = new byte[16];
    private final byte[] keyStream = new byte[16];
    private int used = 16;

    static {
        for(int n = 0; n < 256; ++n) {
            int c = n;
            for(int k = 0; k < 8; ++k) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
            }

            CRC_TABLE[n] = c;
        }
    }

    private ZipCipher() {
    }

    static ZipCipher traditional(byte[] password) {
        ZipCipher cipher = new ZipCipher();
        for(byte b : password) {
            cipher.updateKeys(b);
        }

        return cipher;
    }

    static ZipCipher aes(byte[] password, byte[] salt, int keyBits) throws IOException {
        int keyLength = keyBits / 8;
        byte[] keys = CipherEngine.deriveKey("HMACSHA1", password, salt, 1000, 2 * keyLength + 2);
        ZipCipher cipher = new ZipCipher();
        try {
            cipher.block = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.block.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 0, keyLength, "AES"));
            cipher.mac = Mac.getInstance("HmacSHA1");
            cipher.mac.init(new SecretKeySpec(keys, keyLength, keyLength, "HmacSHA1"));
        } catch(GeneralSecurityException e) {
            throw new IOException("AES is not available: " + KeyStoreException.describe(e), e);
        }

        cipher.verifier = new byte[]{keys[2 * keyLength], keys[2 * keyLength + 1]};
        return cipher;
    }

    /**
     * The salt length of an AES key size: 8, 12 or 16 bytes. Other key sizes are refused.
     */
    static int saltLength(int keyBits) throws KeyStoreException {
        if (keyBits != 128 && keyBits != 192 && keyBits != 256) {
            throw new KeyStoreException(0, "Invalid AES key size: " + keyBits);
        }

        return keyBits / 16;
    }

    private void updateKeys(int b) {
        this.key0 = this.key0 >>> 8 ^ CRC_TABLE[(this.key0 ^ b) & 255];
        this.key1 = (this.key1 + (this.key0 & 255)) * 134775813 + 1;
        this.key2 = this.key2 >>> 8 ^ CRC_TABLE[(this.key2 ^ this.key1 >>> 24) & 255];
    }

    private int traditionalByte() {
        int t = this.key2 | 2;
        return t * (t ^ 1) >>> 8 & 255;
    }

    private void crypt(byte[] b, int off, int len, boolean encrypt) throws IOException {
        if (this.block == null) {
            for(int i = off; i < off + len; ++i) {
                int plain = encrypt ? b[i] : b[i] ^ this.traditionalByte();
                if (encrypt) {
                    b[i] = (byte)(b[i] ^ this.traditionalByte());
                } else {
                    b[i] = (byte)plain;
                }

                this.updateKeys(plain);
            }

            return;
        }

        if (!encrypt) {
            this.mac.update(b, off, len);
        }

        try {
            for(int i = off; i < off + len; ++i) {
                if (this.used == 16) {
                    for(int k = 0; k < 16 && ++this.counter[k] == 0; ++k) {
                    }

                    this.block.doFinal(this.counter, 0, 16, this.keyStream, 0);
                    this.used = 0;
                }

                b[i] ^= this.keyStream[this.used++];
            }
        } catch(GeneralSecurityException e) {
            throw new IOException(e);
        }

        if (encrypt) {
            this.mac.update(b, off, len);
        }
    }

    /**
     * Writes the encryption header (traditional: 11 random bytes and checkByte; AES: salt and
     * verifier), then encrypts. close() writes the AES authentication code and leaves out open.
     */
    static OutputStream encrypt(OutputStream out, ZipCipher cipher, byte[] salt, int checkByte) throws IOException {
        if (cipher.block == null) {
            byte[] header = new byte[12];
            RANDOM.nextBytes(header);
            header[11] = (byte)checkByte;
            cipher.crypt(header, 0, 12, true);
            out.write(header);
        } else {
            out.write(salt);
            out.write(cipher.verifier);
        }

        return new FilterOutputStream(out) {
            @Override
            public void write(int b) throws IOException {
                this.write(new byte[]{(byte)b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                byte[] data = java.util.Arrays.copyOfRange(b, off, off + len);
                cipher.crypt(data, 0, len, true);
                this.out.write(data, 0, len);
            }

            @Override
            public void close() throws IOException {
                if (cipher.mac != null) {
                    this.out.write(cipher.mac.doFinal(), 0, 10);
                }
            }
        };
    }

    /**
     * Reads the header and checks the password (error 105 when it is wrong), then decrypts the
     * rest of the length bytes of in. For AES the authentication code at the end is checked.
     */
    static InputStream decrypt(InputStream in, long length, byte[] password, int keyBits, int checkByte) throws IOException {
        ZipCipher cipher;
        long remaining;
        if (keyBits == 0) {
            cipher = traditional(password);
            byte[] header = in.readNBytes(12);
            cipher.crypt(header, 0, header.length, false);
            if (header.length < 12 || (header[11] & 255) != checkByte) {
                throw new KeyStoreException(105, "Invalid password.");
            }

            remaining = length - 12;
        } else {
            int saltLength = saltLength(keyBits);
            byte[] salt = in.readNBytes(saltLength);
            byte[] check = in.readNBytes(2);
            cipher = aes(password, salt, keyBits);
            if (!MessageDigest.isEqual(check, cipher.verifier)) {
                throw new KeyStoreException(105, "Invalid password.");
            }

            remaining = length - saltLength - 12;
        }

        final ZipCipher reader = cipher;
        final long[] left = new long[]{remaining};
        return new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return this.read(one, 0, 1) == -1 ? -1 : one[0] & 255;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (left[0] <= 0) {
                    if (reader.mac != null && left[0] == 0) {
                        left[0] = -1;
                        if (!MessageDigest.isEqual(CharSetUtil.takeBytes(10, reader.mac.doFinal()), this.in.readNBytes(10))) {
                            throw new IOException("The AES authentication code does not match: the data is damaged.");
                        }
                    }

                    return -1;
                }

                int count = this.in.read(b, off, (int)Math.min(len, left[0]));
                if (count == -1) {
                    throw new IOException("Unexpected end of the encrypted data.");
                }

                left[0] -= count;
                reader.crypt(b, off, count, false);
                return count;
            }
        };
    }
}
