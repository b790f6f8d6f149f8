/*
 * Derives key, IV and MAC bytes from a password and salt with the PKCS#12 scheme. Setters
 * configure the hash name, password and salt. Each derive method fills a 64-byte diversifier with
 * its own ID byte and hands it to deriveBytes, which reads the configured fields without changing
 * them.
 */
package PrileZo;

public class Pkcs12KeyDerivation
{
  /**
   * Name given to CipherFactory.createHash; defaults to MD5 until set.
   */
  private String hashAlgorithm;

  private String password;

  private byte[] salt;

  public Pkcs12KeyDerivation()
  {
    hashAlgorithm = "MD5";
    password = "";
    salt = new byte[0];
  }

  /** The hash algorithm used in key derivation */
  public void setHashAlgorithm(String hashAlgorithm)
  {
    this.hashAlgorithm = hashAlgorithm;
  }

  /** The password used in key derivation */
  public void setPassword(String password)
  {
    this.password = password;
  }

  /** The salt used in key derivation */
  public void setSalt(byte[] salt)
  {
    this.salt = salt;
  }

  /**
   * The diversifier byte (1 here, 2 for the IV, 3 for the MAC) makes the same password and salt
   * yield unrelated output for each purpose.
   */
  public byte[] deriveKey(int iterations, int byteCount)
      throws Exception
  {
    byte[] diversifier = new byte[64];
    for (int i = 0; i < 64; i++)
    {
      diversifier[i] = 1;
    }

    return deriveBytes(iterations, diversifier, byteCount);
  }

  public byte[] deriveIv(int iterations, int byteCount)
      throws Exception
  {
    byte[] diversifier = new byte[64];
    for (int i = 0; i < 64; i++)
    {
      diversifier[i] = 2;
    }

    return deriveBytes(iterations, diversifier, byteCount);
  }

  public byte[] deriveMac(int iterations, int byteCount)
      throws Exception
  {
    byte[] diversifier = new byte[64];
    for (int i = 0; i < 64; i++)
    {
      diversifier[i] = 3;
    }

    return deriveBytes(iterations, diversifier, byteCount);
  }

  private byte[] deriveBytes(int iterations, byte[] diversifier, int byteCount)
      throws Exception
  {
    BufferedTransform hasher = CipherFactory.createHash(hashAlgorithm);
    int hashLength = hasher.getHashSize() / 8;

    byte[] saltField = null;
    if (salt != null && salt.length != 0)
    {
      // The salt is repeated up to the next multiple of 64 bytes, e.g. 8 bytes become 64 and 70
      // bytes become 128.
      saltField = new byte[64 * (int) Math.ceil(salt.length / 64.0)];
      for (int i = 0; i < saltField.length; i++)
      {
        saltField[i] = salt[i % salt.length];
      }
    }
    else
    {
      // A null or empty salt adds nothing to the buffer.
      saltField = FipsMode.EMPTY;
    }

    byte[] passwordField = null;

    byte[] passwordBytes = passwordBytes();
    if (passwordBytes != null && passwordBytes.length != 0)
    {
      passwordField = new byte[64 * (int) Math.ceil(passwordBytes.length / 64.0)];
      for (int i = 0; i < passwordField.length; i++)
      {
        passwordField[i] = passwordBytes[i % passwordBytes.length];
      }
    }
    else
    {
      passwordField = FipsMode.EMPTY;
    }

    HashAccumulator concatStream = new HashAccumulator();
    concatStream.write(saltField);
    concatStream.write(passwordField);
    byte[] iBuffer = concatStream.toByteArray();

    // Each round yields one hash. For example, a 20-byte hash with byteCount 24 needs ceil(24/20)
    // = 2 rounds, giving 40 bytes, of which 24 are used.
    int blockCount = (int) Math.ceil((double) byteCount / hashLength);
    byte[] stream = FipsMode.EMPTY;
    for (int i = 0; i < blockCount; i++)
    {
      hasher.reset();
      hasher.transformBlock(diversifier, 0, diversifier.length, diversifier, 0);
      hasher.transformFinalBlock(iBuffer, 0, iBuffer.length);
      byte[] hashOutput = CipherFactory.finishHash(hasher);
      // iterations counts the hashings in total, so a value of 1 or less keeps only the first
      // hash.
      for (int j = 1; j < iterations; j++)
      {
        hasher.reset();
        hashOutput = hasher.computeHash(hashOutput);
      }

      // The buffer is the hash repeated to 64 bytes; a 20-byte hash fills it three times, plus 4
      // bytes.
      byte[] buffer = new byte[64];
      for (int j = 0; j < buffer.length; j++)
      {
        buffer[j] = hashOutput[j % hashOutput.length];
      }

      // Add buffer + 1 to each 64-byte block of iBuffer.
      for (int b = 0; b < iBuffer.length / 64; b++)
      {
        // Starting the carry at 1 adds the extra one. The carry out of byte 0 is dropped, so each
        // block wraps modulo 2^512.
        int carry = 1;
        for (int j = 63; j >= 0; j--)
        {
          int sum = carry + ((iBuffer[b * 64 + j] & 0xff) + (buffer[j] & 0xff));
          iBuffer[b * 64 + j] = (byte) sum;
          carry = sum >> 8;
        }
      }

      byte[] oldStream = CharsetUtils.copy(stream);
      stream = new byte[oldStream.length + hashOutput.length];
      System.arraycopy(oldStream, 0, stream, 0, oldStream.length);
      System.arraycopy(hashOutput, 0, stream, oldStream.length, hashOutput.length);
    }

    HashAccumulator output = new HashAccumulator();
    output.write(stream);
    return output.getBytes(0, byteCount);
  }

  private byte[] passwordBytes()
      throws Exception
  {
    // An empty password yields no bytes at all, not even the terminator.
    if (password.length() == 0)
    {
      return FipsMode.EMPTY;
    }

    // UTF-16BE with a two-byte null terminator.
    byte[] bytes = new byte[(password.length() + 1) * 2];
    byte[] sourceBytes = password.getBytes("UTF-16BE");
    System.arraycopy(sourceBytes, 0, bytes, 0, sourceBytes.length);
    return bytes;
  }

}
