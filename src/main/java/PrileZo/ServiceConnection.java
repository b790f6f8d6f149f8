package PrileZo;

/**
 * A connection as the operations see it: its properties and its log.
 */
public interface ServiceConnection {
    String getProperty(String name);

    int getIntProperty(String name, int defaultValue);

    EventLogger getLogger();
}
