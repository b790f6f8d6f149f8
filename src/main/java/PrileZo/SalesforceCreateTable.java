package PrileZo;

import java.util.ArrayList;

/**
 * Function to create one table in SalesForce as a custom object.
 */
public class SalesforceCreateTable extends SalesforceFunction implements Executable, ResultVisitor {

    private FunctionExecutor executor;
    private String fullName;

    /**
     * Creates the custom object and then adds its columns.
     *
     * @param executor
     * @throws FunctionException
     */
    @Override
    public void execute(FunctionExecutor executor) throws FunctionException {
        // initialize invocation
        this.executor = executor;
        initialize(executor);

        // Any action other than CREATE is rejected before a request is sent, so nothing exists yet
        // to roll back.
        if (ddlTarget.getAction() != DdlAction.CREATE) {
            throw Errors.create("300",
                    "Only Tables can be used as DDL targets.",
                    new Object[]{});
        }

        // the first ten columns go into the create call, the rest are added by an ALTER query
        StringBuilder custom = new StringBuilder();
        // Only the first ten definitions go into the create call. The list returned here is
        // shortened in place below.
        ResultList<ColumnDefinition> columns_all = queryWrapper.getCreateStatements();

        ResultList<ColumnDefinition> columns = new ResultList<ColumnDefinition>();
        // Moves every definition from index 10 onward into columns, keeping their order. For
        // example, 14 definitions leave indexes 0–9 here and put the original 10–13 into columns.
        while(columns_all.size() > 10) {
            ColumnDefinition next = columns_all.get(10);
            columns.add(columns_all.get(10));
            columns_all.remove(next);
        }
        String name = ddlTarget.getTable().getName().toLowerCase();
        // The API name is lower-cased and gets the "__c" suffix, e.g. "Orders" becomes
        // "orders__c". The labels below keep the original case.
        fullName = name + "__c";

        custom.append("<createMetadata xmlns=\"http://soap.sforce.com/2006/04/metadata\">");
        custom.append("<metadata xsi:type=\"CustomObject\">");
        custom.append("<fullName>" + escapeXml(fullName) + "</fullName>");
        custom.append("<label>" + escapeXml(ddlTarget.getTable().getName()) + "</label>");
        // The plural label is the table name plus "s", e.g. "Order" gives "Orders".
        custom.append("<pluralLabel>" + escapeXml(ddlTarget.getTable().getName()) + "s</pluralLabel>");
        custom.append("<deploymentStatus>Deployed</deploymentStatus>");
        custom.append("<sharingModel>ReadWrite</sharingModel>");
        custom.append("<enableActivities>true</enableActivities>");
        custom.append("<nameField>");
        custom.append("<fullName>" + escapeXml(fullName) + "</fullName>");
        custom.append("<label>Name</label>");
        custom.append("<type>Text</type>");
        custom.append("</nameField>");
        custom.append("</metadata>");
        custom.append("</createMetadata>");

        requestParams.put("soapbody", custom.toString());
        requestParams.put("method", "create");
        // The object must exist before any field request below. After this call, later failures
        // delete it through rollbackCustomObject.
        executor.invoke(new SoapRequestFunction(), requestParams,this);

        // now execute further functions to make changes to the object.
        if (columns_all.size() > 0) {
            // Passed to buildCreateFieldsXml and then turned into the follow-up update request.
            ArrayList<String> forUpdate = new ArrayList<String>();

            requestParams.put("method", "create");
            // If creating the fields fails, the new object is deleted before the exception is
            // rethrown.
            try {
                String alterXml = buildCreateFieldsXml(columns_all, fullName, forUpdate);
                requestParams.put("soapbody", alterXml);
                executor.invoke(new SoapRequestFunction(), requestParams,this);
            } catch (FunctionException ex) {
                rollbackCustomObject();
                throw ex;
            }

            // This update call sits outside the try, so a failure here propagates without deleting
            // the object.
            String alterXml = buildUpdateFieldsXml(forUpdate);
            requestParams.put("method", "update");
            requestParams.put("soapbody", alterXml);
            executor.invoke(new SoapRequestFunction(), requestParams,this);
        }

        // Columns past the first ten are added through an ALTER TABLE statement. The table name
        // drops "__c" when omitCustomSuffix is set.
        if (columns.size() > 0) {
            AlterTableStatement query = new AlterTableStatement(null);
            query.setClause(new AddColumnsClause(columns, false, false));
            query.setTable(omitCustomSuffix ? new TableInfo(name) : new TableInfo(fullName));
            executor.setVariable("query", new StatementValue(query));

            // A failed ALTER deletes the object, just as a failed field creation does.
            try {
                executor.invokeFunction(new QueryExecuteFunction(), requestParams);
            } catch (FunctionException ex) {
                rollbackCustomObject();
                throw ex;
            }
        }
    }

    /**
     * Results are not processed.
     * @param result
     * @throws FunctionException
     */
    @Override
    public void visitResult(FunctionResult result) throws FunctionException {

    }

    @Override
    public String getLabel() {
        return "";//NO I18N
    }

    // deletes the custom object created by execute
    private void rollbackCustomObject() throws FunctionException {
        StringBuilder custom = new StringBuilder();

        custom.append("<deleteMetadata xmlns=\"http://soap.sforce.com/2006/04/metadata\">");
        custom.append("<type>CustomObject</type>");
        custom.append("<fullName>" + escapeXml(fullName) + "</fullName>");
        custom.append("</deleteMetadata>");

        requestParams.put("soapbody", custom.toString());
        requestParams.put("method", "delete");
        executor.invoke(new SoapRequestFunction(), requestParams,this);

    }

    // escapes text placed into the SOAP body
    private static String escapeXml(String value) {
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

}
