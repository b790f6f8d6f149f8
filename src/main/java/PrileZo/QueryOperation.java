package PrileZo;

import org.w3c.dom.Element;

/**
 * The SOAP query of the request's SOQL (queryAll in archive mode, with the ArchiveMode request
 * value or connection property). Each record is a row keyed by its element path, '/' written as
 * '_' (Owner.Name is owner_name); a further page is announced with its query locator.
 */
public class QueryOperation implements RequestOperation {
    @Override
    public void execute(StatementContext context) throws QueryException {
        String operation = BaseOperation.isQueryAll(context, null) ? "queryAll" : "query";
        context.getConnection().log(operation + ": " + context.getString("query"), 2);
        read(context, call(context, operation, "<queryString>" + PartnerSoap.escape(context.getString("query")) + "</queryString>"));
    }

    /** Calls the operation with the page size of the request; a fault's code goes in brackets before its message. */
    protected XPathReader call(StatementContext context, String operation, String body) throws QueryException {
        String size = context.getString("batchsize");
        String header = size == null ? "" : "<QueryOptions xmlns=\"" + PartnerSoap.PARTNER_NS + "\"><batchSize>"
                + PartnerSoap.escape(size) + "</batchSize></QueryOptions>";
        try {
            XPathReader reader = PartnerSoap.call(context.getConnection(), header,
                    "<" + operation + " xmlns=\"" + PartnerSoap.PARTNER_NS + "\">" + body + "</" + operation + ">");
            reader.select("/Envelope/Body/" + operation + "Response/result");
            return reader;
        } catch (FunctionException e) {
            throw ProcedureCalls.fault(e);
        }
    }

    void read(StatementContext context, XPathReader reader) throws QueryException {
        Element result = reader.getElement();
        if (Strings.parseBoolean(context.getString("passthroughbasiccount"), false)) {
            context.setOutput("COUNT", XPathReader.text(result, "size"));
            context.commitRow();
        }
        for (Element record : XPathReader.children(result, "records")) {
            put(context, record, "");
            context.commitRow();
        }
        if (!"true".equals(XPathReader.text(result, "done"))) context.setNextPageLink(XPathReader.text(result, "queryLocator"));
    }

    /** Writes the fields of the record; a related record's fields go under its name. */
    private static void put(StatementContext context, Element record, String prefix) {
        for (Element e : XPathReader.children(record, null)) {
            String name = XPathReader.localName(e);
            boolean nil = "true".equals(e.getAttributeNS(MetadataHelper.XSI, "nil"));
            if (name.equals("type")) continue;
            if (XPathReader.children(e, null).isEmpty()) {
                context.setOutput(prefix + name, nil ? null : e.getTextContent());
            } else if (!e.getAttributeNS(MetadataHelper.XSI, "type").endsWith("QueryResult")) {
                put(context, e, prefix + name + "_");
            }
        }
    }
}
