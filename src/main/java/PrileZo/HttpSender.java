package PrileZo;

/**
 * Posts a form with the HTTP layer (following redirects and keeping cookies as its request says)
 * and returns the body of the final response; an error status fails with RequestException.
 */
public class HttpSender {
    public String send(FormBody form) throws CoreException {
        HttpConnection connection = new HttpConnection(form.request, null, "UTF-8");
        connection.setBody(form.encode());
        try {
            connection.post();
        } catch (CoreException e) {
            throw e;
        } catch (Exception e) {
            throw new RequestException("", NumberParser.getMessage(e));
        }
        if (connection.getStatus() >= 400) {
            throw new RequestException(String.valueOf(connection.getStatus()), connection.getResponseText());
        }
        return connection.getResponseText();
    }
}
