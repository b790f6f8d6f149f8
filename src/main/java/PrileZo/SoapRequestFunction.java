package PrileZo;

import java.util.List;
import org.w3c.dom.Element;

/**
 * Posts the soapbody parameter to the metadata API at the session's metadata server URL and
 * reads the results of the call the method parameter names (create, update, delete): each is a
 * result of the function; one that failed is an error with its status code.
 */
public class SoapRequestFunction implements Executable {
    static final String METADATA_NS = "http://soap.sforce.com/2006/04/metadata";

    @Override
    public void execute(FunctionExecutor executor) throws FunctionException {
        SalesforceConnection connection = executor.getContext().getConnection();
        String method = executor.getParameter("method");
        connection.log(method + "Metadata: " + executor.getParameter("soapbody"), 2);
        XPathReader reply = post(connection, executor.getParameter("soapbody"));
        if (!reply.select("/Envelope/Body/" + method + "MetadataResponse")) {
            throw new FunctionException("", "The metadata API gave no answer to the " + method + " call.");
        }
        for (Element e : XPathReader.children(reply.getElement(), "result")) {
            FunctionResult result = new FunctionResult();
            for (Element value : XPathReader.children(e, null)) result.setValue(XPathReader.localName(value), value.getTextContent());
            if (!"true".equals(result.getValue("success"))) {
                List<Element> errors = XPathReader.children(e, "errors");
                Element error = errors.isEmpty() ? e : errors.get(0);
                String code = text(error, "statusCode");
                throw new FunctionException(code, text(error, "message") + " (" + result.getValue("fullName") + ")");
            }
            executor.addResult(result);
        }
    }

    /** Posts the body to the metadata API in the connection's session. */
    static XPathReader post(SalesforceConnection connection, String body) throws FunctionException {
        return PartnerSoap.post(connection, connection.getMetadataServerUrl(), "<SessionHeader xmlns=\"" + METADATA_NS
                + "\"><sessionId>" + PartnerSoap.escape(connection.getSessionId()) + "</sessionId></SessionHeader>", body);
    }

    private static String text(Element parent, String name) {
        List<Element> list = XPathReader.children(parent, name);
        return list.isEmpty() ? "" : list.get(0).getTextContent();
    }

    @Override
    public String getLabel() {
        return "SoapRequest";
    }
}
