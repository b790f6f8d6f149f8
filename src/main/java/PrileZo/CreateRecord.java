package PrileZo;

import org.w3c.dom.Element;

/**
 * Creates records of the request's object ("objectname") with the SOAP create call: one from the
 * request's new:Field values, or those of the sObjects XML in XMLBatchContent. Each result is a
 * row (id, success); a record that was not created fails the operation with its error.
 */
public class CreateRecord implements RequestOperation {
    @Override
    public void execute(StatementContext context) throws QueryException {
        String objects = context.getString("XMLBatchContent");
        if (objects == null) {
            StringBuilder fields = new StringBuilder();
            for (String name : context.getInput().getNames()) {
                String value = context.getString(name);
                if (name.toLowerCase().startsWith("new:") && value != null) {
                    String field = name.substring(4);
                    fields.append('<').append(field).append('>').append(PartnerSoap.escape(value)).append("</").append(field).append('>');
                }
            }
            objects = "<sObjects><type>" + PartnerSoap.escape(context.getString("objectname")) + "</type>" + fields + "</sObjects>";
        }
        XPathReader reader;
        try {
            reader = PartnerSoap.call(context.getConnection(), "<create xmlns=\"" + PartnerSoap.PARTNER_NS + "\">" + objects + "</create>");
        } catch (FunctionException e) {
            throw QueryException.of(e);
        }
        reader.select("/Envelope/Body/createResponse");
        for (Element result : XPathReader.children(reader.getElement(), "result")) {
            if (!"true".equals(XPathReader.text(result, "success"))) {
                Element error = XPathReader.children(result, "errors").get(0);
                throw new QueryException(XPathReader.text(error, "statusCode"), "[" + XPathReader.text(error, "statusCode") + "] " + XPathReader.text(error, "message"));
            }
            context.setOutput("id", XPathReader.text(result, "id"));
            context.setOutput("success", "true");
            context.commitRow();
        }
    }
}
