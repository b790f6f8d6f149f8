package PrileZo;

/**
 * The log of a connection, under the name the operations give it.
 */
public interface EventLogger extends LogWriter {
}
