package PrileZo;

/** Makes the HttpRequest of a connection (its timeout and log). */
public class HttpRequests {
    public static HttpRequest create(ConnectionContext context) {
        return new HttpRequest(context.getConnection());
    }
}
