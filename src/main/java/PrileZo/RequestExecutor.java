/*
 * Each call builds a new HttpConnection in UTF-8 from the wrapped request, and setPostData has to
 * come before post because send reads the field only then. The body goes to the reader only when
 * the status is below 400.
 */
package PrileZo;

/**
 * Sends a RestRequest (GET, or POST with its post data) and hands the JSON answer to the reader;
 * an error status becomes an error with the API's errorCode in brackets before its message.
 */
public class RequestExecutor {
    private final RestRequest request;
    private final JsonStreamReader reader;
    private String postData;

    public RequestExecutor(RestRequest request, JsonStreamReader reader) {
        this.request = request;
        this.reader = reader;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public void get() throws FunctionException {
        send(false);
    }

    public void post() throws FunctionException {
        send(true);
    }

    private void send(boolean post) throws FunctionException {
        HttpConnection http = new HttpConnection(request, null, "UTF-8");
        if (post) {
            // Only POST sets the JSON content type, and it is set on the shared RestRequest before
            // the body is attached.
            request.setContentType("application/json");
            http.setBody(postData);
        }
        try {
            if (post) http.post();
            else http.get();
        } catch (FunctionException e) {
            throw e;
        } catch (Exception e) {
            throw new RequestException("", Strings.getMessage(e));
        }
        if (http.getStatus() >= 400) {
            JsonNavigator error = new JsonNavigator();
            error.load(http.getResponseText());
            // The error body is read as an array and only its first item is used; without an
            // errorCode there, the HTTP status is the code and the raw text is the message.
            if (!error.select("/json/[1]/errorCode")) {
                throw new RequestException(String.valueOf(http.getStatus()), "HTTP " + http.getStatus() + ": " + http.getResponseText());
            }
            String code = error.getText();
            error.select("/json/[1]/message");
            throw new RequestException(code, "[" + code + "] " + error.getText());
        }
        reader.parse(http.getResponseText());
    }
}
