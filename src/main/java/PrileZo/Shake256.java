package PrileZo;

/** SHAKE256 whose init(bits) starts a hash of that output size. */
public class Shake256 extends Shake {
    public void init(int bits) {
        init();
        setBitLength(bits);
    }
}
