package PrileZo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Map;
import org.w3c.dom.Element;

/**
 * The record procedures over the SOAP partner API (operationname salesforceConvertLead,
 * salesforceMerge, salesforceUndelete, salesforceGetDeleted, salesforceGetUpdated,
 * salesforceGetUserInfo) and the REST limits (salesforceGetLimitInfo). Each result of a call is a
 * row of its values.
 */
class RecordOperations {
    private static final String[] LEAD_CONVERT = { "AccountId", "ContactId", "ConvertedStatus", "DoNotCreateOpportunity", "LeadId",
            "OpportunityName", "OverwriteLeadSource", "OwnerId", "SendNotificationEmail" };

    /** Writes each result as a row; Errors is the first error's code and message. */
    private static void rows(StatementContext context, Iterable<Element> results) throws QueryException {
        for (Element result : results) {
            ServiceRequest row = context.getRow();
            ProcedureCalls.put(row, result, "");
            if (row.getValue("errors_message") != null) row.setValue("Errors", row.getValue("errors_statusCode") + ": " + row.getValue("errors_message"));
            context.commitRow();
        }
    }

    /**
     * Converts the leads of LeadId#1, #2, ...: value i of each input goes with lead i; a setting
     * given once (ConvertedStatus, the flags) goes with every lead.
     */
    static void convertLead(StatementContext context) throws QueryException {
        ValueSet input = context.getInput();
        StringBuilder body = new StringBuilder();
        for (int i = 1; i <= input.count("LeadId"); i++) {
            body.append("<leadConverts>");
            for (String name : LEAD_CONVERT) {
                String value = ProcedureCalls.at(input, name, i);
                if (value == null && !name.endsWith("Id") && !name.equals("OpportunityName")) value = ProcedureCalls.at(input, name, 1);
                if (value != null) body.append(ProcedureCalls.element(ProcedureCalls.lowerFirst(name), value));
            }
            body.append("</leadConverts>");
        }
        rows(context, ProcedureCalls.partner(context, "convertLead", body.toString()));
    }

    /** Merges the records of RecordToMergeIds (a comma list) into MasterRecordId, of ObjectType. */
    static void merge(StatementContext context) throws QueryException {
        StringBuilder body = new StringBuilder("<request><masterRecord>" + ProcedureCalls.element("type", context.getString("ObjectType"))
                + ProcedureCalls.element("Id", context.getString("MasterRecordId")) + "</masterRecord>");
        for (String id : Strings.split(context.getString("RecordToMergeIds"), true, ',')) body.append(ProcedureCalls.element("recordToMergeIds", id));
        rows(context, ProcedureCalls.partner(context, "merge", body.append("</request>").toString()));
    }

    /** Undeletes the records of ID (a comma list) and of the ids that XML holds as element texts. */
    static void undelete(StatementContext context) throws QueryException {
        StringBuilder body = new StringBuilder();
        String ids = context.getString("ID");
        for (String id : Strings.isNullOrEmpty(ids) ? new String[0] : Strings.split(ids, true, ',')) {
            body.append(ProcedureCalls.element("ids", id));
        }
        if (!Strings.isNullOrEmpty(context.getString("XML"))) {
            XPathReader reader = new XPathReader();
            try {
                reader.load(context.getString("XML"));
            } catch (FunctionException e) {
                throw QueryException.of(e);
            }
            org.w3c.dom.NodeList all = reader.getElement().getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                if (XPathReader.children((Element) all.item(i), null).isEmpty()) body.append(ProcedureCalls.element("ids", all.item(i).getTextContent().trim()));
            }
        }
        if (body.length() == 0) throw new ValidationException("The ID or the XML of the records to undelete is required.");
        rows(context, ProcedureCalls.partner(context, "undelete", body.toString()));
    }

    /** The records of ObjectType deleted between StartDate and EndDate: Id and DeletedDate. */
    static void getDeleted(StatementContext context) throws QueryException {
        rows(context, XPathReader.children(changes(context, "getDeleted"), "deletedRecords"));
    }

    /** The ids of the records of ObjectType changed between StartDate and EndDate. */
    static void getUpdated(StatementContext context) throws QueryException {
        for (Element id : XPathReader.children(changes(context, "getUpdated"), "ids")) {
            context.setOutput("Id", id.getTextContent());
            context.commitRow();
        }
    }

    private static Element changes(StatementContext context, String operation) throws QueryException {
        return ProcedureCalls.partner(context, operation, ProcedureCalls.element("sObjectType", context.getString("ObjectType"))
                + ProcedureCalls.element("startDate", context.getString("StartDate")) + ProcedureCalls.element("endDate", context.getString("EndDate"))).get(0);
    }

    /** The org's limits: a row each, its Type, Limit (the maximum) and Current (what is used). */
    static void getLimitInfo(StatementContext context) throws QueryException {
        JsonObject limits = ProcedureCalls.json(ProcedureCalls.call(context.getConnection(), "GET", ProcedureCalls.data(context.getConnection()) + "/limits", null, null));
        for (Map.Entry<String, JsonElement> e : limits.entrySet()) {
            JsonObject limit = e.getValue().getAsJsonObject();
            long max = limit.get("Max").getAsLong();
            context.setOutput("Type", e.getKey());
            context.setOutput("Limit", String.valueOf(max));
            context.setOutput("Current", String.valueOf(max - limit.get("Remaining").getAsLong()));
            context.commitRow();
        }
    }

    /** The session's server URL, id and user; unless BasicInfoOnly, what getUserInfo tells of the user and org. */
    static void getUserInfo(StatementContext context) throws QueryException {
        SalesforceConnection connection = context.getConnection();
        if (!Strings.parseBoolean(context.getString("BasicInfoOnly"), false)) {
            ProcedureCalls.put(context.getRow(), ProcedureCalls.partner(context, "getUserInfo", "").get(0), "");
        }
        context.setOutput("ServerURL", connection.getServerUrl());
        context.setOutput("SessionID", connection.getSessionId());
        context.setOutput("UserID", connection.getUserId());
        context.commitRow();
    }
}
