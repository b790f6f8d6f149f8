package PrileZo;

/** What the login and HTTP helpers read from a connection: its properties. */
public interface ConnectionContext {
    String getProperty(String name);
}
