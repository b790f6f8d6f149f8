package PrileZo;

/**
 * Reads the response of a request sent with HttpRequest.send; a response with an error status is
 * thrown, and kept (getLastResponse) for the caller to read the server's message from.
 */
public class ResponseReader {
    private String lastResponse;

    public void reset() {
        lastResponse = null;
    }

    public String getLastResponse() {
        return lastResponse;
    }

    public String readResponse(HttpRequest request) throws FunctionException {
        HttpConnection exchange = request.getExchange();
        lastResponse = exchange.getResponseText();
        if (exchange.getStatus() >= 400) {
            throw new RequestException(String.valueOf(exchange.getStatus()), "The server answered " + exchange.getStatus() + ": " + lastResponse);
        }
        return lastResponse;
    }

    /** Gets the request's URL and reads the response. */
    public String readBody(HttpRequest request) throws FunctionException {
        request.send(null);
        return readResponse(request);
    }
}
