package PrileZo;

import java.util.ArrayList;

/**
 * ALTER TABLE ... ADD: makes the columns custom fields of the object through the metadata API,
 * ten a call (the most a createMetadata call takes), then grants them to the Admin profile.
 */
public class SalesforceAlterTable extends SalesforceFunction implements Executable {
    @Override
    public void execute(FunctionExecutor executor) throws FunctionException {
        initialize(executor);
        ResultList<ColumnDefinition> columns = queryWrapper.getAlterStatements();
        ArrayList<String> forUpdate = new ArrayList<String>();
        for (int i = 0; i < columns.size(); i += 10) {
            ResultList<ColumnDefinition> part = new ResultList<ColumnDefinition>();
            part.addAll(columns.subList(i, Math.min(columns.size(), i + 10)));
            requestParams.put("method", "create");
            requestParams.put("soapbody", buildCreateFieldsXml(part, getObjectName(), forUpdate));
            executor.invoke(new SoapRequestFunction(), requestParams, null);
        }
        requestParams.put("method", "update");
        requestParams.put("soapbody", buildUpdateFieldsXml(forUpdate));
        executor.invoke(new SoapRequestFunction(), requestParams, null);
    }

    @Override
    public String getLabel() {
        return "AlterTable";
    }
}
