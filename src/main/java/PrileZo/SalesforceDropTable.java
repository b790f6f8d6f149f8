/*
 * Drops a table by deleting its custom object through the metadata API: the shared request
 * parameters get a delete method and a deleteMetadata body, then SoapRequestFunction runs through
 * the executor.
 */
package PrileZo;

/**
 * DROP TABLE: deletes the custom object through the metadata API.
 */
public class SalesforceDropTable extends SalesforceFunction implements Executable {
    @Override
    public void execute(FunctionExecutor executor) throws FunctionException {
        // This must run first because it sets requestParams and the statement that getObjectName
        // reads.
        initialize(executor);
        requestParams.put("method", "delete");
        requestParams.put("soapbody", "<deleteMetadata xmlns=\"" + SoapRequestFunction.METADATA_NS + "\"><type>CustomObject</type><fullNames>"
                + PartnerSoap.escape(getObjectName()) + "</fullNames></deleteMetadata>");
        executor.invoke(new SoapRequestFunction(), requestParams, null);
    }

    @Override
    public String getLabel() {
        return "DropTable";
    }
}
