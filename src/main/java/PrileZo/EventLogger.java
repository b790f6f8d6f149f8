package PrileZo;

/**
 * Where the calls of an operation are logged: the connection's log.
 */
public interface EventLogger {
  void log(int level, String category, Object message);
}
