package PrileZo;

/**
 * The connection's session as the bulk reader sees it: where it logs the state of its job.
 */
public interface Session extends LogWriter {
}
