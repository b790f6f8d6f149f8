package PrileZo;

import java.nio.charset.StandardCharsets;

/**
 * Posts a form with the HTTP layer (following redirects and keeping cookies as its request says)
 * and returns the body of the final response; an error status fails with the server's message.
 */
public class HttpSender {
    public String send(FormBody form) throws CoreException {
        return ProcedureCalls.send(form.request, "POST", form.encode().getBytes(StandardCharsets.UTF_8), null, "UTF-8").getResponseText();
    }
}
