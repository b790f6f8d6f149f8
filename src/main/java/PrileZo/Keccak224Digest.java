/*
 * Keccak digest fixed at 224-bit output with block size 144; both are set before reset, and clone
 * copies state into a fresh instance.
 */
package PrileZo;

/**
 * Keccak digest with a 224-bit output.
 */
public class Keccak224Digest extends KeccakDigest
{
  public Keccak224Digest()
  {
    super.hashSize = 224;
    super.blockSize = 144;
    reset();
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    Keccak224Digest copy = new Keccak224Digest();
    copyTo(copy);
    return copy;
  }
}
