package PrileZo;

/**
 * The HTTP options of an operation request: the seconds a call may take, the request's Timeout
 * (else the connection's).
 */
public class RequestOptions {
    private final int timeout;

    private RequestOptions(int timeout) {
        this.timeout = timeout;
    }

    public static RequestOptions from(OperationRequest request) {
        return new RequestOptions(Strings.parseInt(request.getParameter("Timeout"), 60));
    }

    public int getTimeout() {
        return timeout;
    }
}
