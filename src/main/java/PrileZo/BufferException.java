package PrileZo;

/**
 * An error of a byte buffer or byte sink.
 */
public class BufferException extends Exception {
}
