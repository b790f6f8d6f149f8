package PrileZo;

import org.w3c.dom.Element;

/**
 * The SOAP getDeleted call of the request's objectname, startdate and enddate: a record (id,
 * deletedDate) for each record deleted in the window.
 */
public class DeletedRecordsStep implements RequestOperation {
    @Override
    public void execute(StatementContext context) throws QueryException {
        String body = "<sObjectType>" + PartnerSoap.escape(context.getString("objectname")) + "</sObjectType><startDate>"
                + PartnerSoap.escape(context.getString("startdate")) + "</startDate><endDate>" + PartnerSoap.escape(context.getString("enddate"))
                + "</endDate>";
        context.getConnection().log("getDeleted: " + body, 2);
        Element result = new QueryOperation().call(context, "getDeleted", body).getElement();
        for (Element record : XPathReader.children(result, "deletedRecords")) {
            context.setOutput("Id", XPathReader.children(record, "id").get(0).getTextContent());
            context.setOutput("deletedDate", XPathReader.children(record, "deletedDate").get(0).getTextContent());
            context.commitRow();
        }
    }
}
