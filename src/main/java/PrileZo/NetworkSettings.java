package PrileZo;

/**
 * The network settings of the calls (timeout, server certificate): the connection's properties.
 */
public interface NetworkSettings {
    static NetworkSettings fromContext(ExecutionContext context) {
        return context.getConnection();
    }
}
