/*
 * Fixed-capacity signed multi-precision integers: each value is a sign flag plus a magnitude in
 * 32-bit words, least significant word first, of which only the first `length` words count. Every
 * operation is a static method that writes its result into an argument, so callers allocate and
 * reuse objects rather than getting new ones back. Addition, subtraction, comparison, shifts and
 * schoolbook multiplication form the base layer. `divide` (a remainder), `modInverse` (binary
 * extended Euclid) and `montgomeryMultiply` build on it, and `modPow` chains all three to compute
 * modular powers for odd moduli. Going past the 768-word capacity is reported as a
 * `BigNumberException`.
 */
package PrileZo;

public class FixedBigInteger {
  /**
   * Shared constant whose `words` array is the zero source copied by `setZero` and `readWords`, so
   * its words must stay zero for those copies to clear anything.
   */
  public static final FixedBigInteger ZERO = new FixedBigInteger(0);
  public static final FixedBigInteger ONE = new FixedBigInteger(1);

  /**
   * Number of words in use. Trimming drops zero top words but keeps at least one, so zero is
   * stored with length 1.
   */
  public int length;
  /**
   * Fixed capacity of 768 words (24576 bits); words at or above `length` are not part of the
   * value.
   */
  public int[] words = new int[768];
  /**
   * Sign flag; the magnitude in `words` is unsigned. Zero can carry either sign, and
   * `hasSameValue` treats +0 and -0 as equal.
   */
  public boolean positive;

  /**
   * The default value is 1, not zero; the temporaries built this way are overwritten before use.
   */
  public FixedBigInteger() {
    this(1);
  }

  /**
   * The int is stored as a raw word with a positive sign, so -1 becomes the magnitude 0xFFFFFFFF.
   */
  public FixedBigInteger(int value) {
    this.words[0] = value;
    this.length = 1;
    this.positive = true;
  }

  /**
   * Fills the low `length` words from the random source obtained from `CipherFactory` and sets the
   * sign positive. The result is not trimmed, so a zero top word can remain.
   */
  public static void readWords(FixedBigInteger x, int length) throws BigNumberException {
    // Requires fewer than 768 words so that the clearing copy below has a positive count.
    if (length >= 768) {
      throw new BigNumberException("Number too large");
    }
    RandomSource r = CipherFactory.getRandom();
    byte[] buf = new byte[4];
    for (int i = 0; i < length; i++) {
      CipherFactory.nextBytes(r, buf);
      x.words[i] = CharsetUtils.toInt(buf);
    }
    x.length = length;
    x.positive = true;
    // Zeroes every word from `length` up, so words left over from an earlier value do not sit
    // above the new length.
    System.arraycopy(ZERO.words, 0, x.words, x.length, 768 - x.length);
  }

  public static void fromBytes(byte[] b, FixedBigInteger x) throws BigNumberException {
    fromBytesRange(b, 0, b.length, x);
  }

  /**
   * Reads `len` bytes as a big-endian magnitude, so the last byte is the least significant. With a
   * fifth leading byte, {0x0A,0x01,0x02,0x03,0x04} gives words[0] = 0x01020304 and words[1] =
   * 0x0A, with length 2. The sign flag of x is not changed.
   */
  public static void fromBytesRange(byte[] b, int offset, int len, FixedBigInteger x)
      throws BigNumberException {
    // Convert bytes array into a number.
    // b = {0x01,0x02,0x03,0x04}
    // x = {0x01020304}
    int bi = len;

    // `(len + 3) >>> 2` is the word count rounded up; for example, 5 bytes need 2 words.
    if ((len + 3) >>> 2 > 768) {
      throw new BigNumberException("Number too large");
    }

    // Whole 4-byte groups are taken from the end of the range, and `bi` counts the bytes still
    // unread.
    x.length = len >> 2;

    // Fill in all full words
    for (int i = 0; i < x.length; i++) {
      // Each word takes the four bytes that end at `offset + bi`, with the first of them most
      // significant.
      x.words[i] = ((b[(offset + bi) - 4] & 0xff) << 24) | ((b[(offset + bi) - 3] & 0xff) << 16)
          | ((b[(offset + bi) - 2] & 0xff) << 8) | (b[(offset + bi) - 1] & 0xff);
      bi -= 4;
    }

    // Fill in last word if not full
    if (bi > 0) {
      // The 1 to 3 leftover leading bytes form one extra top word.
      x.length++;
      x.words[x.length - 1] = 0;
      // The shift grows by 8 per byte, so the leftover byte nearest the end lands in bits 0-7.
      int nsl = 0;
      while (bi > 0) {
        x.words[x.length - 1] |= x.words[x.length - 1] | ((b[(offset + bi) - 1] & 0xff) << nsl);
        bi--;
        nsl += 8;
      }
    }

    // Strip leading zeroes
    while (x.words[x.length - 1] == 0 && x.length > 1) {
      // The condition keeps at least one word, so an all-zero input ends as zero with length 1.
      x.length--;
    }
  }

  /**
   * Bit indexes here are 1-based: index 1 is bit 0 of words[0], and index 33 is bit 0 of words[1].
   * `divide` and `modPow` loop down to 1 for this reason.
   */
  public static int getBit(FixedBigInteger x, int index) {
    return (x.words[(index - 1) >> 5] >>> ((index - 1) & 31)) & 1;
  }

  /**
   * Unlike `getBit`, this takes a 0-based index. The length is raised when the bit lies above the
   * used words.
   */
  public static void setBit(FixedBigInteger x, int i, boolean value) throws BigNumberException {
    if (x.length > 768 || i >>> 5 >= 768) {
      throw new BigNumberException("Number too large");
    }
    if (value) {
      x.words[i >>> 5] |= (1 << (i & 31));
    } else {
      x.words[i >>> 5] &= ~(1 << (i & 31));
    }
    if ((i >>> 5) >= x.length) {
      x.length = (i >>> 5) + 1;
    }
  }

  /**
   * x is both input and result. `addMagnitudes` reads each word before writing the same index, so
   * this works in place.
   */
  public static void increment(FixedBigInteger x) throws BigNumberException {
    FixedBigInteger.add(x, ONE, x);
  }

  /**
   * Needs `length` below 768 because the bit shifted out of the top word goes into
   * `words[length]`.
   */
  public static void shiftLeftOne(FixedBigInteger x) throws BigNumberException {
    if (x.length >= 768) {
      throw new BigNumberException("Number too large");
    }
    x.words[x.length] = 0;
    // The loop runs from the top down, so each word reads its lower neighbour's top bit before
    // that neighbour is shifted. For example, {0x80000000} becomes {0, 1} with length 2.
    for (int i = x.length; i >= 1; i--) {
      x.words[i] = (x.words[i] << 1) | (x.words[i - 1] >>> 31);
    }
    x.words[0] <<= 1;
    if (x.words[x.length] != 0) {
      x.length++;
    }
  }

  /**
   * The shift is split into `w` whole words and `n` leftover bits; a shift of 40 gives w = 1 and n
   * = 8.
   */
  public static void shiftLeft(FixedBigInteger x, int n) throws BigNumberException {
    if (n == 0) {
      return;
    }
    int w = n >>> 5;
    n = n & 31;

    if (x.length + w >= 768) {
      throw new BigNumberException("Number too large");
    }

    if (n == 0) {
      // The copy runs from the top down because source and target ranges overlap when w > 0.
      for (int i = x.length - 1; i >= 0; i--) {
        x.words[i + w] = x.words[i];
      }

      for (int i = w - 1; i >= 0; i--) {
        x.words[i] = 0;
      }

      x.length += w;
    } else {
      // The spill word holds the top `n` bits shifted out of the highest word.
      x.words[x.length + w] = x.words[x.length - 1] >>> (32 - (n));
      for (int i = x.length - 1; i >= 1; i--) {
        x.words[i + w] = (x.words[i] << n) | (x.words[i - 1] >>> (32 - (n)));
      }

      x.words[w] = x.words[0] << n;
      for (int i = w - 1; i >= 0; i--) {
        x.words[i] = 0;
      }

      // The spill word is an unsigned right shift by at least 1, so it is never negative, and `>
      // 0` here means non-zero.
      if (x.words[x.length + w] > 0) {
        x.length += w + 1;
      } else {
        x.length += w;
      }
    }
  }

  /**
   * Computes r = x shifted left by n bits, one bit at a time, using a copy of x so that x is
   * unchanged. The sign flag of r is left as it was.
   */
  public static void shiftBitsInto(FixedBigInteger x, int n, FixedBigInteger r) throws BigNumberException {
    int w = n >>> 5;
    int b = n % 32;

    // The shifted value needs at most `w + x.length + 1` words; that many words of r are cleared
    // first.
    if (w + x.length + 1 > 768) {
      throw new BigNumberException("Number too large");
    }

    FixedBigInteger tmp = new FixedBigInteger();
    copyFrom(tmp, x);

    for (int i = 0; i < w + x.length + 1; i++) {
      r.words[i] = 0;
    }

    int j = 0;

    // The loop ends once every set bit of the copy has been consumed. A zero x leaves r all zero,
    // and the trim brings it to length 1.
    while (!isZero(tmp)) {
      int bit = tmp.words[0] & 0x0001;

      // Bit j of x goes to bit j + n of r; wordIndex is 1-based. Example: n = 40, j = 30
      // gives words[2] bit 6, which is bit 70.
      int wordIndex = (j >>> 5) + w + 1;
      // The bit offset can reach 62 (31 + 31), which is folded back into range once by moving to
      // the next word.
      int bitIndex = j % 32 + b;

      if (bitIndex >= 32) {
        bitIndex -= 32;
        wordIndex++;
      }

      r.words[wordIndex - 1] |= (bit) << (bitIndex);

      FixedBigInteger.shiftRightOne(tmp);
      j++;
    }

    // The length starts at the largest possible size, and `trim` then removes the unused top
    // words.
    r.length = x.length + w + 1;
    trim(r);
  }

  /**
   * `words[length]` is zeroed so that the top word's neighbour read in the loop shifts in zero
   * bits.
   */
  public static void shiftRightOne(FixedBigInteger x) throws BigNumberException {
    if (x.length > 768) {
      throw new BigNumberException("Number too large");
    }
    x.words[x.length] = 0;
    // The loop runs from the bottom up, so each word takes the low bit of its higher neighbour
    // before that neighbour is shifted.
    for (int i = 0; i < x.length; i++) {
      x.words[i] = (x.words[i] >>> 1) | (x.words[i + 1] << 31);
    }
    // A one-bit shift can empty only the top word, so at most one word is dropped, and at least
    // one is kept.
    if (x.words[x.length - 1] == 0 && x.length > 1) {
      x.length--;
    }
  }

  /**
   * The shift is split into `w` words and `n` bits. If `w` covers every used word, the value
   * becomes zero and its sign flag is not changed.
   */
  public static void shiftRight(FixedBigInteger x, int n) throws BigNumberException {
    if (n == 0) {
      return;
    }
    if (x.length > 768) {
      throw new BigNumberException("Number too large");
    }

    int w = n >>> 5;
    n = n & 31;

    if (w >= x.length) {
      x.length = 1;
      x.words[0] = 0;
      return;
    }

    if (n == 0) {
      for (int i = 0; i < x.length - w; i++) {
        x.words[i] = x.words[i + w];
      }
      x.length -= w;
    } else {
      // Each new word joins bits from two source words. For n = 40 on 3 words: words[0] = words[2]
      // << 24 | words[1] >>> 8.
      for (int i = 0; i < x.length - w - 1; i++) {
        x.words[i] = (x.words[i + w + 1] << (32 - (n))) | (x.words[i + w] >>> (n));
      }
      x.words[x.length - w - 1] = x.words[x.length - 1] >>> (n);
      // The top word may have shifted to zero; it is dropped unless it is the only word.
      if (x.words[x.length - w - 1] == 0 && x.length - w > 1) {
        x.length -= w + 1;
      } else {
        x.length -= w;
      }
    }
  }

  /**
   * Sets r to the magnitude of x plus the unsigned word y; the sign flag of r is not touched.
   */
  public static void addWord(FixedBigInteger x, int y, FixedBigInteger r) throws BigNumberException {
    if (x.length > 768) {
      throw new BigNumberException("Number too large");
    }

    r.length = x.length;
    if (x.length == 0) {
      return;
    }
    // As unsigned values, x0 + y overflows exactly when x0 > 2^32 - 1 - y. For example, x0 =
    // 0xFFFFFFFF with y = 1 overflows and gives r0 = 0.
    if ((x.words[0] & 0x00000000FFFFFFFFL) > (0x00000000FFFFFFFFL - (y & 0x00000000FFFFFFFFL))) {
      // Overflow
      r.words[0] = x.words[0] + y;
      int i = 1;
      // The carry passes through words that are all ones, each of which becomes 0.
      for (; (i < x.length) && (x.words[i] == 0xFFFFFFFF); i++) {
        r.words[i] = 0;
      }
      if (i < x.length) {
        r.words[i] = x.words[i] + 1;
        i++;
      } else {
        // A carry out of the top word extends r by one word, which must still fit.
        if (r.length >= 768) {
          throw new BigNumberException("Number too large");
        }
        r.words[i] = 1;
        r.length++;
      }
      // Words above the one that absorbed the carry are copied unchanged.
      for (; i < x.length; i++) {
        r.words[i] = x.words[i];
      }
    } else {
      // Normal case
      r.words[0] = x.words[0] + y;
      for (int i = 1; i < x.length; i++) {
        r.words[i] = x.words[i];
      }
    }
  }

  public static void add(FixedBigInteger x, FixedBigInteger y, FixedBigInteger r)
      throws BigNumberException {
    if (x.length > 768 || y.length > 768) {
      throw new BigNumberException("Number too large");
    }

    // With mixed signs the negative operand is made positive for the subtraction, then restored.
    // The restore is skipped when that operand is also r, because it would overwrite the sign
    // `subtract` just gave the result.
    if (x.positive && !y.positive) {
      y.positive = true;
      FixedBigInteger.subtract(x, y, r);
      if (y != r) {
        y.positive = false;
      }
    } else if (!x.positive && y.positive) {
      x.positive = true;
      FixedBigInteger.subtract(y, x, r);
      if (x != r) {
        x.positive = false;
      }
    } else {
      // `addMagnitudes` needs its first operand to be the longer one.
      if (x.length < y.length) {
        addMagnitudes(y, x, r);
      } else {
        addMagnitudes(x, y, r);
      }
    }
  }

  /**
   * Requires x.length >= y.length. It adds the magnitudes word by word and sets r negative only
   * when both inputs are negative. r may be x, since each word is read before it is written.
   */
  private static void addMagnitudes(FixedBigInteger x, FixedBigInteger y, FixedBigInteger r) {
    r.positive = true;

    int[] xd = x.words;
    int[] yd = y.words;
    int[] rd = r.words;
    int xl = x.length;
    int yl = y.length;
    long sum = 0;
    boolean carry = false;
    int i;

    // Add the y to x.
    for (i = 0; i < yl; i++) {
      // `sum >>> 32` is the 0-or-1 carry left from the previous word.
      sum = (xd[i] & 0x00000000FFFFFFFFL) + (yd[i] & 0x00000000FFFFFFFFL) + (sum >>> 32);
      rd[i] = (int) sum;
    }
    if ((sum >>> 32) != 0) {
      carry = true;
    }

    while ((i < xl) && carry) {
      // The carry keeps moving while x's word is 0xFFFFFFFF, because that word wraps to 0.
      carry = ((rd[i] = xd[i] + 1) == 0);
      i++;
    }
    // Finish copying the bottom half of x
    while (i < xl) {
      rd[i] = xd[i];
      i++;
    }

    if (carry) {
      // A carry out of the longest operand adds one word; for example, 0xFFFFFFFF + 1 becomes {0,
      // 1}.
      r.words[xl] = 1;
      r.length = xl + 1;
    } else {
      r.length = xl;
    }

    // If they are both negative, the result is negative.
    if ((!x.positive) && (!y.positive)) {
      r.positive = false;
    }
  }

  /**
   * Computes the signed difference r = x - y. Mixed or negative signs are rewritten as an addition
   * or as a swapped subtraction, with operand sign flags set temporarily and then restored.
   */
  public static void subtract(FixedBigInteger x, FixedBigInteger y, FixedBigInteger r)
      throws BigNumberException {
    if (!x.positive && y.positive) {
      // -x-y
      x.positive = true;
      // This computes |x| + y; the result is then made negative: -(|x| + y).
      FixedBigInteger.add(x, y, r);
      x.positive = false;
      r.positive = false;
    } else if (x.positive && !y.positive) {
      // x+y
      y.positive = true;
      FixedBigInteger.add(x, y, r);
      y.positive = false;
      // This line runs after y's flag is restored, so the positive result sign still holds when y
      // and r are the same object.
      r.positive = true;
    } else if (!x.positive && !y.positive) {
      // -x+y
      x.positive = true;
      y.positive = true;
      // -|x| - (-|y|) equals |y| - |x|.
      FixedBigInteger.subtract(y, x, r);
      if (y != r) {
        y.positive = false;
      }
      if (x != r) {
        x.positive = false;
      }
    } else {
      // x-y
      if (FixedBigInteger.isGreater(y, x)) {
        subtractMagnitudes(y, x, r);
        r.positive = false;
      } else {
        subtractMagnitudes(x, y, r);
      }

      if (!x.positive && !y.positive) {
        r.positive = !r.positive;
      }
    }
  }

  /**
   * Requires |x| >= |y|, and so x.length >= y.length. Equal values give zero directly; the result
   * is positive and trimmed.
   */
  private static void subtractMagnitudes(FixedBigInteger x, FixedBigInteger y, FixedBigInteger r) {
    if (FixedBigInteger.hasSameValue(x, y)) {
      setZero(r);
      return;
    }

    int xl = x.length;
    int yl = y.length;
    int[] rd = r.words;
    int[] xd = x.words;
    int[] yd = y.words;
    long diff = 0;
    boolean carry = false;
    int i;

    // Subtract y from x.
    for (i = 0; i < yl; i++) {
      // The arithmetic `diff >> 32` is -1 after a borrow and 0 otherwise, and it is added into the
      // next word. For example, 0 - 1 gives the word 0xFFFFFFFF with a borrow.
      diff = (xd[i] & 0x00000000FFFFFFFFL) - (yd[i] & 0x00000000FFFFFFFFL) + (diff >> 32);
      rd[i] = (int) diff;
    }

    if (diff >> 32 != 0) {
      carry = true;
    }

    while ((i < xl) && carry) {
      // The borrow keeps moving while x's word is 0, because that word wraps to 0xFFFFFFFF (-1).
      carry = ((rd[i] = xd[i] - 1) == -1);
      i++;
    }

    // Finish copying the bottom half of x
    while (i < xl) {
      rd[i] = xd[i];
      i++;
    }

    // Top words emptied by the subtraction are trimmed, keeping at least one.
    r.length = xl;
    while (r.words[r.length - 1] == 0 && r.length > 1) {
      r.length--;
    }
    r.positive = true;
  }

  /**
   * Schoolbook multiplication of magnitudes. r must be a different object from x and y, because
   * result words overwrite words the later rows still read. Zero inputs give a positive zero.
   */
  public static void multiply(FixedBigInteger x, FixedBigInteger y, FixedBigInteger r)
      throws BigNumberException {
    if (x.length > 768 || y.length > 768) {
      throw new BigNumberException("Number too large");
    }

    if (isZero(x) || isZero(y)) {
      setZero(r);
      return;
    }

    long val = 0L;
    int r_index;
    int xl = x.length;
    int yl = y.length;
    int[] xd = x.words;
    int[] yd = y.words;
    int[] rd = r.words;

    // Multiply the first word of xd by yd
    r_index = 0;
    for (int i = 0; i < yl; i++) {
      // Each 32x32-bit product plus the carry fits in 64 bits unsigned. `val` keeps the high half
      // as the next carry.
      val = ((yd[i] & 0x00000000FFFFFFFFL) * (xd[0] & 0x00000000FFFFFFFFL)) + val;
      rd[r_index++] = (int) val;
      // Check for carry
      val >>>= 32;
    }
    // The final carry of the first row is stored as word `yl`.
    rd[r_index++] = (int) val;

    // Multiply the remaining words, and add to the total
    for (int y_i = 1; y_i < xl; y_i++) {
      val = 0;
      // Row `y_i` starts at result word `y_i` and adds into the partial sums already there.
      r_index = y_i;
      for (int x_i = 0; x_i < yl; x_i++) {
        // The maximum is (2^32-1)^2 + 2(2^32-1) = 2^64 - 1, so a product plus the old word plus
        // the carry cannot overflow the unsigned 64 bits.
        val = (yd[x_i] & 0x00000000FFFFFFFFL) * (xd[y_i] & 0x00000000FFFFFFFFL)
            + (rd[r_index] & 0x00000000FFFFFFFFL) + val;
        rd[r_index++] = (int) val;
        // Check for carry
        val >>>= 32;
      }
      // The row's last carry goes into word `yl + y_i`, which no earlier row has written.
      rd[yl + y_i] = (int) val;
    }

    // Set the length
    r.length = xl + yl;

    // Make sure that A*B is positive only if A and B have the same sign
    if (x.positive ^ y.positive) {
      r.positive = false;
    } else {
      r.positive = true;
    }

    // Strip leading zeroes
    trim(r);
  }

  /**
   * Drops zero top words but keeps at least one; the sign is unchanged.
   */
  public static void trim(FixedBigInteger x) throws BigNumberException {
    if (x.length > 768) {
      throw new BigNumberException("Number too large");
    }
    int i = x.length - 1;
    while ((i > 0) && (x.words[i] == 0)) {
      i--;
    }
    x.length = i + 1;
  }

  /**
   * Exchanges the objects held in two one-element holders. `modPow` and `modInverse` use this to
   * switch result and scratch without copying 768 words.
   */
  public static void swap(FixedBigInteger[] a, FixedBigInteger[] b) {
    FixedBigInteger itmp = a[0];
    a[0] = b[0];
    b[0] = itmp;
  }

  /**
   * A length of 0 counts as zero. All used words are checked, so an untrimmed zero is also
   * recognised.
   */
  public static boolean isZero(FixedBigInteger x) {
    if (x.length < 1) {
      return true;
    }
    if (x.length == 1 && x.words[0] == 0) {
      return true;
    }
    int i;
    for (i = 0; i < x.length; i++) {
      if (x.words[i] != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Uses a 0-based index and does not check it against `length`.
   */
  public static boolean isBitSet(FixedBigInteger x, int n) {
    if (n < 0) {
      return false;
    }
    return (x.words[n >>> 5] & (1 << (n & 31))) != 0;
  }

  /**
   * Compares magnitudes only, ignoring signs. Different lengths decide the result without reading
   * any words, so the operands are expected to be trimmed. For example, {0, 1} is greater than
   * {0xFFFFFFFF}.
   */
  public static boolean isGreater(FixedBigInteger x, FixedBigInteger y) {
    int xl = x.length;
    int yl = y.length;
    if (xl == yl) {
      int i = xl - 1;
      // The scan stops at word 0, so the lowest word is compared even when all higher words match.
      // Equal values give false.
      while ((i > 0) && (x.words[i] == y.words[i])) {
        i--;
      }
      return isGreaterUnsigned(x.words[i], y.words[i]);
    } else {
      return xl > yl;
    }
  }

  /**
   * Different lengths count as unequal, so an untrimmed value does not match an equal trimmed one.
   */
  public static boolean hasSameValue(FixedBigInteger x, FixedBigInteger y) {
    if (x.length != y.length) {
      return false;
    }
    if (x.positive ^ y.positive) {
      // +0 and -0 are equal
      if (!isZero(x) || !isZero(y)) {
        return false;
      }
    }
    for (int i = 0; i < x.length; i++) {
      if (x.words[i] != y.words[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only the lowest bit is tested, so the result does not depend on the sign.
   */
  public static boolean isEven(FixedBigInteger x) {
    if ((x.words[0] & 0x00000001) == 0) {
      return true;
    } else {
      return false;
    }
  }

  public static void setZero(FixedBigInteger x) {
    // The sign is made positive, so no -0 turns the next subtraction into an addition.
    System.arraycopy(ZERO.words, 0, x.words, 0, 768);
    x.length = 1;
    x.positive = true;
  }

  /**
   * Sets x to y, copying all 768 words, including those above y's length.
   */
  public static void copyFrom(FixedBigInteger x, FixedBigInteger y) {
    System.arraycopy(y.words, 0, x.words, 0, 768);
    x.length = y.length;
    x.positive = y.positive;
  }

  /**
   * Skips zero top words and then counts the bits of the highest non-zero word. For example, words
   * {5, 1} give 32 + 1 = 33; zero gives 0.
   */
  public static int bitLength(FixedBigInteger x) {
    int i = x.length - 1;
    while (i > 0 && x.words[i] == 0) {
      i--;
    }
    int w = x.words[i];
    int size = i << 5; // bits in the lower words

    while (FixedBigInteger.isGreaterUnsigned(w, 0)) { // unsigned comparison, i.e. w != 0
      w >>>= 1;
      size++;
    }
    return size;
  }

  // Computes r = u mod v by binary long division.
  public static void divide(FixedBigInteger u, FixedBigInteger v, FixedBigInteger r)
      throws BigNumberException {
    // Works on magnitudes, keeping r below v after each step. Doubling plus one bit gives at most
    // 2(v-1) + 1 < 2v, so one subtraction is enough to reduce it.
    if (u.length > 768 || v.length > 768 || v.length > 768) {
      throw new BigNumberException("Number too large");
    }
    if (isZero(v)) {
      throw new BigNumberException("Division by zero");
    }

    FixedBigInteger y = new FixedBigInteger();
    setZero(r);

    int h = bitLength(u);

    for (int i = h; i >= 1; i--) {
      shiftLeftOne(r);
      // Bits are taken from the most significant down, using the 1-based index. For example, 13
      // mod 5 steps r through 1, 3, then 6-5 = 1, then 3.
      int tmp = getBit(u, i);
      r.words[0] |= tmp;

      if (isGreater(r, v)) {
        subtract(r, v, y);
        copyFrom(r, y);
      } else if (hasSameValue(r, v)) {
        setZero(r);
      }
    }
  }

  /**
   * Sets r = base^power mod modulus for an odd modulus, using Montgomery arithmetic with R = 2^(32
   * * modulus length). Words of base from its length up to the modulus length are set to zero.
   */
  public static void modPow(FixedBigInteger base, FixedBigInteger power, FixedBigInteger modulus,
      FixedBigInteger r) throws BigNumberException {
    if (base.length > 768
        || power.length > 768 || modulus.length > 768) {
      throw new BigNumberException("Number too large");
    }
    if (isZero(modulus)) {
      throw new BigNumberException("Division by zero");
    }

    // Only odd moduli are handled (Montgomery multiplication needs them)
    if (isEven(modulus)) {
      // For an even modulus, r is left unchanged.
      return;
    }

    // The results sit in holders so that `swap` can exchange result and scratch objects.
    FixedBigInteger[] rs = new FixedBigInteger[1];
    FixedBigInteger[] num = new FixedBigInteger[1];
    int n0;

    FixedBigInteger modulus_copy = new FixedBigInteger();
    rs[0] = new FixedBigInteger();
    num[0] = new FixedBigInteger();
    FixedBigInteger B_montgomery = new FixedBigInteger();

    // modulus_copy := 2^32
    modulus_copy.length = 2;
    modulus_copy.words[0] = 0;
    modulus_copy.words[1] = 1;

    // Computes n0 = -modulus^-1 mod 2^32
    {
      // An odd number's inverse modulo 2^32 depends only on its lowest word, so only that word is
      // inverted.
      rs[0].words[0] = modulus.words[0];

      // `B_montgomery` only takes the gcd here; it is overwritten later.
      modInverse(rs[0], modulus_copy, B_montgomery, num[0]);

      // n0 satisfies modulus0 * n0 ≡ -1 (mod 2^32). For example, a lowest word of 3 has inverse
      // 0xAAAAAAAB, so n0 = 0x55555555, and 3 * 0x55555555 = 0xFFFFFFFF.
      n0 = -num[0].words[0];
    }

    int modulus_length = modulus.length;

    // modulus_copy := R = 2^(32*modulus_length)
    modulus_copy.length = modulus_length + 1;
    // The top word becomes 1 and the loop below clears the rest. For example, a 2-word modulus
    // gives {0, 0, 1} = 2^64. This also clears words[1], which was set above.
    modulus_copy.words[modulus_copy.length - 1] = 1;
    for (int i = 0; i < modulus_length; i++) {
      modulus_copy.words[i] = 0;
    }

    // base.length is not changed; only the words from base's length up to the modulus length are
    // zeroed.
    for (int i = base.length; i < modulus_length; i++) {
      base.words[i] = 0;
    }

    divide(modulus_copy, modulus, rs[0]); // R mod modulus

    multiply(rs[0], base, num[0]);
    divide(num[0], modulus, B_montgomery); // base * R mod modulus (Montgomery form)

    // `montgomeryMultiply` reads exactly `modulus_length` words of each operand, so the value is
    // padded with zeros to that size.
    for (int i = B_montgomery.length; i < modulus_length; i++) {
      B_montgomery.words[i] = 0;
    }
    B_montgomery.length = modulus_length;

    // the result starts as base in Montgomery form (top bit of power), or as 1 (R mod modulus)
    // for a zero power
    if (!isZero(power)) {
      // For a zero power, rs[0] keeps R mod modulus from the first `divide`, which is 1 in
      // Montgomery form. The loop below then does not run, and the result is 1.
      copyFrom(rs[0], B_montgomery);
    }

    // The top bit is already taken care of by the starting value. Because `getBit` is 1-based, i
    // covers the 0-based bits bitLength-2 down to 0. For example, power 5 (101) squares to b^2,
    // then squares to b^4 and multiplies to b^5.
    for (int i = bitLength(power) - 1; i >= 1; i--) {
      // The square goes into num[0], because `montgomeryMultiply` needs a result object separate
      // from its inputs.
      montgomeryMultiply(rs[0], rs[0], modulus, n0, modulus_length, num[0]);

      int bit = getBit(power, i);

      if (bit == 1) {
        montgomeryMultiply(num[0], B_montgomery, modulus, n0, modulus_length, rs[0]);
      } else {
        // ensure that rs[0] always contains the result
        swap(rs, num);
      }
    }

    // Builds the number 1, padded to the modulus length because `montgomeryMultiply` reads that
    // many words of it.
    num[0].length = 1;
    num[0].words[0] = 1;
    for (int i = 1; i < modulus_length; i++) {
      num[0].words[i] = 0;
    }

    montgomeryMultiply(rs[0], // aR
        num[0], // 1
        modulus, n0, modulus_length, r); // aR * 1 * R^-1 = a
    trim(r); // 01 .. -> 1
  }

  // Binary extended Euclidean algorithm.
  // r0 receives gcd(value, modulus), num the coefficient of value (its inverse modulo modulus when
  // the gcd is 1), made non-negative.
  public static void modInverse(FixedBigInteger value, FixedBigInteger modulus, FixedBigInteger r0,
      FixedBigInteger num) throws BigNumberException {
    // Maintains A*x + B*y = u and C*x + D*y = v, where x and y are the inputs with their common
    // factors of two removed. When u reaches 0, v is the odd part of the gcd and D is the
    // coefficient of value. For example, value 3 with modulus 7 ends with D = -2, which is made 5
    // (3 * 5 = 15 ≡ 1).
    if (modulus.length > 768 || value.length > 768) {
      throw new BigNumberException("Number too large");
    }
    if (isZero(modulus) || isZero(value)) {
      throw new BigNumberException("Division by zero");
    }

    FixedBigInteger x = new FixedBigInteger();
    FixedBigInteger y = new FixedBigInteger();
    FixedBigInteger u = new FixedBigInteger();
    FixedBigInteger v = new FixedBigInteger();
    FixedBigInteger gcd = new FixedBigInteger();
    FixedBigInteger coefficient = new FixedBigInteger();
    FixedBigInteger[] tmp = new FixedBigInteger[1];
    FixedBigInteger[] A = new FixedBigInteger[1];
    FixedBigInteger[] B = new FixedBigInteger[1];
    FixedBigInteger[] C = new FixedBigInteger[1];
    FixedBigInteger[] D = new FixedBigInteger[1];
    FixedBigInteger[] g = new FixedBigInteger[1];

    tmp[0] = new FixedBigInteger();
    A[0] = new FixedBigInteger(); // A := 1
    B[0] = new FixedBigInteger();
    C[0] = new FixedBigInteger();
    // D starts as the coefficient object, but swaps can move that object into other holders; see
    // the pointer updates at the end.
    D[0] = coefficient;

    copyFrom(x, modulus);
    copyFrom(y, value);

    // 1. g := 1, then remove common factors of two
    g[0] = gcd;
    g[0].length = 1;
    g[0].words[0] = 1;
    // Stops once either value is odd. Both inputs are non-zero, so the loop ends.
    while (isEven(x) && isEven(y)) {
      shiftRightOne(x);
      shiftRightOne(y);
      shiftLeftOne(g[0]); // g := 2 * g
    }

    // 2. Initialization
    copyFrom(u, x); // u := x
    copyFrom(v, y); // v := y
    setZero(B[0]); // B := 0
    setZero(C[0]); // C := 0
    D[0].length = 1;
    D[0].words[0] = 1; // D := 1

    // 3. Repeat the following until u=0
    for (;;) {
      // 3.1 while u is even
      while (isEven(u)) {
        shiftRightOne(u); // u /= 2
        // Halving keeps A*x + B*y = u only when A and B are both even. Otherwise, adding y to A
        // and subtracting x from B changes the sum by y*x - x*y = 0 and makes both even, because
        // one of x or y is odd.
        if (isEven(A[0]) && isEven(B[0])) {
          shiftRightOne(A[0]); // A /= 2
          shiftRightOne(B[0]); // B /= 2
        } else {
          add(A[0], y, tmp[0]); // A += y
          swap(A, tmp);
          shiftRightOne(A[0]); // A /= 2
          subtract(B[0], x, tmp[0]); // B -= x
          swap(B, tmp);
          shiftRightOne(B[0]); // B /= 2
        }
      }
      // 3.2 repeat for v
      while (isEven(v)) {
        shiftRightOne(v); // v /= 2
        if (isEven(C[0]) && isEven(D[0])) {
          shiftRightOne(C[0]); // C /= 2
          shiftRightOne(D[0]); // D /= 2
          continue;
        }
        add(C[0], y, tmp[0]); // C += y
        swap(C, tmp);
        shiftRightOne(C[0]); // C /= 2
        subtract(D[0], x, tmp[0]); // D -= x
        swap(D, tmp);
        shiftRightOne(D[0]); // D /= 2
      }
      // 3.3
      if (isGreater(u, v) || hasSameValue(u, v)) {
        // Subtracting one invariant equation from the other keeps both valid. The in-place form
        // works because `subtractMagnitudes` reads each word before writing it.
        subtract(u, v, u); // u = u - v
        subtract(A[0], C[0], tmp[0]); // A = A - C
        swap(A, tmp);
        subtract(B[0], D[0], tmp[0]); // B = B - D
        swap(B, tmp);
      } else {
        subtract(v, u, v); // v = v - u
        subtract(C[0], A[0], tmp[0]); // C = C - A
        swap(C, tmp);
        subtract(D[0], B[0], tmp[0]); // D = D - B
        swap(D, tmp);
      }
      // 3.4
      if (isZero(u)) {
        // v is now the odd part of the gcd, and g holds the factors of two removed earlier.
        multiply(g[0], v, tmp[0]); // gcd := g * v
        swap(g, tmp);
        // Swaps move objects between holders, so gcd and coefficient are pointed at the live
        // objects before the final copies.
        if (g[0] != gcd) {
          gcd = g[0];
        }

        // while (neg(D)) D += modulus
        while (!D[0].positive) {
          // D is raised by the original modulus until it is non-negative; this can take more than
          // one addition.
          add(D[0], modulus, tmp[0]);
          swap(tmp, D);
        }
        if (coefficient != D[0]) {
          coefficient = D[0];
        }

        break;
      }
    }

    // Copying out means the caller's objects receive the values wherever the holders' objects have
    // ended up.
    copyFrom(r0, gcd);
    copyFrom(num, coefficient);
  }

  // Montgomery multiplication: result = a * b * R^-1 mod modulus, with R = 2^(32 * length).
  public static void montgomeryMultiply(FixedBigInteger a, FixedBigInteger b, FixedBigInteger modulus,
      int inv, int length, FixedBigInteger result) throws BigNumberException {
    // Precondition: inv is -modulus^-1 mod 2^32, and result is a different object from a and b,
    // since result is cleared first. Operands are read as exactly `length` words.
    if (a.length > 768 || b.length > 768 || modulus.length > 768 || length >= 768) {
      throw new BigNumberException("Number too large");
    }

    if (isZero(modulus)) {
      throw new BigNumberException("Division by zero");
    }

    // Clears `length + 1` words; the extra word holds the running top carry.
    for (int i = 0; i < (length + 1); i++) {
      result.words[i] = 0;
    }

    int b_i = b.words[0];

    for (int i = 0; i < length; i++) {
      int a_i = a.words[i];
      // m := (result0 + a_i * b0) * inv mod 2^32
      int m = (result.words[0] + a_i * b_i) * inv;
      int initialCarryHigh = 0;
      int initialCarry = 0;

      // Only the carry of the lowest word is kept.
      long ab = (a_i & 0xFFFFFFFFL) * (b.words[0] & 0xFFFFFFFFL);
      long mn = (m & 0xFFFFFFFFL) * (modulus.words[0] & 0xFFFFFFFFL);
      // The carry out of word 0 is the overflow of its low-half sum plus both high halves. It can
      // exceed 32 bits, so it is split into `carry` and `carryHigh`.
      long sum = (((ab & 0xFFFFFFFFL) + (mn & 0xFFFFFFFFL) + (result.words[0] & 0xFFFFFFFFL)
          + (initialCarry & 0xFFFFFFFFL)) >>> 32)
          + (ab >>> 32) + (mn >>> 32) + (initialCarryHigh & 0xFFFFFFFFL);
      int carry = (int) sum;
      int carryHigh = (int) (sum >>> 32);

      for (int j = 1; j < length; j++) {
        long abj = (a_i & 0xFFFFFFFFL) * (b.words[j] & 0xFFFFFFFFL);
        long mnj = (m & 0xFFFFFFFFL) * (modulus.words[j] & 0xFFFFFFFFL);
        long low = (abj & 0xFFFFFFFFL) + (mnj & 0xFFFFFFFFL) + (result.words[j] & 0xFFFFFFFFL)
            + (carry & 0xFFFFFFFFL);
        // Word j is written to j-1; this is the division by 2^32 made possible by the choice of m.
        result.words[j - 1] = (int) low;
        long high = (low >>> 32) + (abj >>> 32) + (mnj >>> 32) + (carryHigh & 0xFFFFFFFFL);
        carry = (int) high;
        carryHigh = (int) (high >>> 32);
      }

      // The leftover carries are folded into the top two words.
      long top = (result.words[length] & 0xFFFFFFFFL) + (carry & 0xFFFFFFFFL);
      result.words[length - 1] = (int) top;
      result.words[length] = (int) ((top >>> 32) + (carryHigh & 0xFFFFFFFFL));
    }

    result.length = length + 1;

    // Normalize result
    trim(result);

    // One subtraction brings the result below the modulus when both inputs were already below it.
    if (isGreater(result, modulus)) {
      subtract(result, modulus, result);
    }

    // The length is reset to the padded size so the result can go straight into the next call;
    // `modPow` trims only at the end.
    result.length = length;
  }

  // Unsigned comparison of two 32-bit words.
  public static boolean isGreaterUnsigned(int a, int b) {
    // Signed comparison gives the unsigned answer when both signs match, and is flipped when they
    // differ. For example, a = -1 (0xFFFFFFFF) against b = 1 gives false ^ true ^ false = true.
    boolean aNeg = a < 0;
    boolean bNeg = b < 0;
    return (a > b) ^ aNeg ^ bNeg;
  }

  /**
   * Defined as the greater-than test with its arguments swapped.
   */
  public static boolean isLessUnsigned(int a, int b) {
    return isGreaterUnsigned(b, a);
  }
};
