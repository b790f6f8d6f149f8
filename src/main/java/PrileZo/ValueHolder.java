package PrileZo;

/**
 * A value that a parser step hands back through its argument; TokenHolder holds a token's. The
 * number is how many values the holder stands for.
 */
public class ValueHolder {
    protected final int size;

    public ValueHolder(int size) {
        this.size = size;
    }
}
