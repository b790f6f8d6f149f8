package PrileZo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;

/**
 * The operation that writes the records of INSERT, UPSERT, UPDATE and DELETE through the SOAP
 * partner API: create (upsert when the ExternalIdColumn input names the external id field, Id for
 * UPSERT without one), update and delete of the rows of the statement's selection, 200 records a
 * call. The values are fields of the record; a relationship column (Owner.Email, x__r.Field) and a
 * polymorphic one with its Type and ExternalFieldName columns name the parent by one of its lookup
 * fields, as the statement wrapper writes them. Each record changed is a row (its Id); a record
 * Salesforce refuses is an error with its status code.
 */
public class BaseStatement extends SalesforceStatementBase implements RequestOperation {
    private static final int BATCH = 200;

    @Override
    public void execute(StatementContext context) throws QueryException {
        initialize(context);
        ChangeStatement statement = (ChangeStatement) context.getObject("statement");
        String kind = statement.getStatementType();
        String type = resolveTableName(useInternalNames, connection, statement.getTableName());
        if (kind.equals("INSERT") || kind.equals("UPSERT")) {
            String externalId = context.getString("ExternalIdColumn");
            if (kind.equals("UPSERT") && Strings.isNullOrEmpty(externalId)) externalId = "Id";
            String record = "<sObjects><type>" + PartnerSoap.escape(type) + "</type>" + fields(statement, type, false) + "</sObjects>";
            List<String> records = new ArrayList<String>();
            records.add(record);
            send(externalId == null ? "create" : "upsert", externalId == null ? ""
                    : "<externalIDFieldName>" + PartnerSoap.escape(externalId) + "</externalIDFieldName>", records);
            return;
        }
        List<String> records = new ArrayList<String>();
        ResultCursor rows = new DatabaseConnection(connection).open(statement.getSelection(), null, 0);
        String fields = kind.equals("UPDATE") ? fields(statement, type, true) : null;
        while (rows.isRowAvailable(0)) {
            String id = PartnerSoap.escape((String) rows.getValue(0));
            records.add(fields == null ? "<ids>" + id + "</ids>"
                    : "<sObjects><type>" + PartnerSoap.escape(type) + "</type>" + fields.replace("<Id/>", "<Id>" + id + "</Id>") + "</sObjects>");
        }
        send(fields == null ? "delete" : "update", "", records);
    }

    /**
     * The fields of the record: fieldsToNull (on update), the Id placeholder (on update), the values,
     * then the parents named by a relationship or polymorphic column.
     */
    private String fields(ChangeStatement statement, String type, boolean update) throws QueryException {
        QueryStatementWrapper wrapper = new QueryStatementWrapper(new ConnectionContext(connection), statement, false);
        List<String> skip = new ArrayList<String>();
        StringBuilder parents = new StringBuilder();
        ArrayList<PolymorphicRelation> relations;
        try {
            relations = wrapper.getPolymorphicRelations();
        } catch (FunctionException e) {
            throw QueryException.of(e);
        }
        for (PolymorphicRelation relation : relations) {
            skip.add(relation.fieldName.toLowerCase());
            skip.add((relation.fieldName + "Type").toLowerCase());
            skip.add((relation.fieldName + "ExternalFieldName").toLowerCase());
            String key = PartnerSoap.escape(relation.externalFieldValue);
            parents.append('<').append(relation.relationshipName).append("><type>").append(PartnerSoap.escape(relation.typeValue))
                    .append("</type><").append(key).append('>').append(PartnerSoap.escape(relation.fieldValue)).append("</").append(key)
                    .append("></").append(relation.relationshipName).append('>');
        }
        Hashtable<String, String> relationships = wrapper.getRelationshipFields();
        for (Map.Entry<String, String> e : relationships.entrySet()) {
            // The wrapper keys a relationship by its name and a suffix from '@' on.
            String name = e.getKey().indexOf('@') < 0 ? e.getKey() : e.getKey().substring(0, e.getKey().indexOf('@'));
            parents.append('<').append(name).append('>').append(e.getValue()).append("</").append(name).append('>');
        }
        StringBuilder nulls = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (ResultRow column : statement.getColumns()) {
            String name = column.getName();
            int dot = name.indexOf('.');
            if (dot > 0 && name.substring(0, dot).equalsIgnoreCase(statement.getTableName())) name = name.substring(dot + 1);
            if (name.indexOf('.') > 0 || skip.contains(name.toLowerCase())) continue;
            if (SalesforceFunction.usesDisplayNames(connection)) name = SalesforceFunction.resolveFieldName(true, MetadataHelper.describe(connection, type), name);
            Value value = column.getValue().evaluate();
            if (value.isNull()) {
                if (update) nulls.append("<fieldsToNull>").append(name).append("</fieldsToNull>");
            } else {
                values.append('<').append(name).append('>').append(PartnerSoap.escape(value.asString(""))).append("</").append(name).append('>');
            }
        }
        return nulls + (update ? "<Id/>" : "") + values + parents;
    }

    /** Sends the records in calls of 200; a row for each record changed. */
    private void send(String operation, String header, List<String> records) throws QueryException {
        QueryOperation call = new QueryOperation();
        for (int i = 0; i < records.size(); i += BATCH) {
            StringBuilder body = new StringBuilder(header);
            for (String record : records.subList(i, Math.min(records.size(), i + BATCH))) body.append(record);
            Element first = call.call(currentContext, operation, body.toString()).getElement();
            for (Element result : XPathReader.children((Element) first.getParentNode(), "result")) {
                if (!"true".equals(XPathReader.text(result, "success"))) {
                    Element error = XPathReader.children(result, "errors").get(0);
                    String code = XPathReader.text(error, "statusCode");
                    throw new QueryException(code, "[" + code + "] " + XPathReader.text(error, "message"));
                }
                currentContext.setOutput("Id", XPathReader.text(result, "id"));
                currentContext.commitRow();
            }
        }
    }
}
