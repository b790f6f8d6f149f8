package PrileZo;

/**
 * The log of a connection: a LogWriter under a second name.
 */
public interface EventLogger extends LogWriter {
}
