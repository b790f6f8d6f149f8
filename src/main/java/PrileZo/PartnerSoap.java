package PrileZo;

/**
 * Calls of the SOAP partner API: builds the envelope with the session header, posts it and turns
 * a SOAP fault into a RequestException with the server's fault code and message.
 */
public class PartnerSoap {
    static final String PARTNER_NS = "urn:partner.soap.sforce.com";

    /** Posts the body to the connection's server URL in the connection's session. */
    public static XPathReader call(SalesforceConnection connection, String bodyXml) throws FunctionException {
        return call(connection, "", bodyXml);
    }

    /** Posts the body with the session header and the further headers given. */
    public static XPathReader call(SalesforceConnection connection, String headersXml, String bodyXml) throws FunctionException {
        String header = "<SessionHeader xmlns=\"" + PARTNER_NS + "\"><sessionId>"
                + escape(connection.getSessionId()) + "</sessionId></SessionHeader>";
        return post(connection, connection.getServerUrl(), header + headersXml, bodyXml);
    }

    /** Posts a SOAP envelope holding the headers and body to the URL, and reads the answer. */
    public static XPathReader post(SalesforceConnection connection, String url, String headerXml, String bodyXml)
            throws FunctionException {
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + (headerXml == null ? "" : "<soapenv:Header>" + headerXml + "</soapenv:Header>")
                + "<soapenv:Body>" + bodyXml + "</soapenv:Body></soapenv:Envelope>";
        HttpRequest request = new HttpRequest(connection);
        request.setUrl(url);
        request.setContentType("text/xml; charset=UTF-8");
        request.setHeader("SOAPAction", "\"\"");
        HttpConnection http = new HttpConnection(request, null, "UTF-8");
        http.setBody(envelope);
        try {
            http.post();
        } catch (FunctionException e) {
            throw e;
        } catch (Exception e) {
            throw new RequestException("", e.getMessage());
        }
        XPathReader reader = new XPathReader();
        String text = http.getResponseText();
        try {
            reader.load(text);
        } catch (FunctionException e) {
            throw new RequestException(String.valueOf(http.getStatus()), "HTTP " + http.getStatus() + ": " + text);
        }
        if (reader.select("/Envelope/Body/Fault")) {
            String code = reader.select("/Envelope/Body/Fault/faultcode") ? reader.getText() : "";
            String message = reader.select("/Envelope/Body/Fault/faultstring") ? reader.getText() : text;
            throw new RequestException(code, message);
        }
        if (http.getStatus() >= 400) {
            throw new RequestException(String.valueOf(http.getStatus()), "HTTP " + http.getStatus() + ": " + text);
        }
        return reader;
    }

    /** Escapes text placed in an XML element or attribute. */
    public static String escape(String value) {
        if (value == null) return "";
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
