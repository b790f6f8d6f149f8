package PrileZo;

/**
 * Takes characters as they are read.
 */
public interface CharHandler {
    void writeChars(char[] chars, int offset, int count) throws Exception;
}
