package PrileZo;

/**
 * An error of a BinaryWriter.
 */
public class WriterException extends Exception {
}
