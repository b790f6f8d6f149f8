/*
 * Dispatches a procedure call to the request operation that a static table maps its operationname
 * to. The table holds one supplier for each lower-case name. execute looks the name up and refuses
 * a missing or unknown one. It then checks the connection's constraint for the given
 * ConstraintType and name, and runs the supplied operation with the same context.
 */
package PrileZo;

import java.util.Hashtable;
import java.util.function.Supplier;

/**
 * The operation salesforceadoExecuteOperation: runs the operation its script names in
 * operationname (lower case in the table below: one line each). A procedure that sets a
 * ConstraintType is first checked against the connection's settings (checkConstraint).
 */
public class ExecuteOperation implements RequestOperation {
    /**
     * Keys must stay lower case: execute lowers the name before the lookup, so a key with any
     * upper-case letter would never match.
     */
    static final Hashtable<String, Supplier<RequestOperation>> OPERATIONS = new Hashtable<String, Supplier<RequestOperation>>();

    static {
        // A method reference turns a static method into a RequestOperation; the supplier just
        // returns it.
        OPERATIONS.put("salesforcedescribeobject", () -> CatalogOperations::describeObject);
        OPERATIONS.put("salesforcegetpolymorphiccolumnsrelations", () -> CatalogOperations::polymorphicRelations);
        // This entry builds a new CustomReportOperation on each call, so any state it keeps is not
        // shared between calls.
        OPERATIONS.put("salesforcegetcustomreport", CustomReportOperation::new);
        OPERATIONS.put("salesforcecreatejob", () -> BulkJobOperations::createJob);
        OPERATIONS.put("salesforcecreatebatch", () -> BulkJobOperations::createBatch);
        OPERATIONS.put("salesforcegetjob", () -> BulkJobOperations::getJob);
        OPERATIONS.put("salesforcegetbatch", () -> BulkJobOperations::getBatch);
        OPERATIONS.put("salesforcegetbatchresults", () -> BulkJobOperations::getBatchResults);
        OPERATIONS.put("salesforcegetjobbatchids", () -> BulkJobOperations::getJobBatchIds);
        OPERATIONS.put("salesforceadoquerybatch", () -> BulkJobOperations::queryBatch);
        OPERATIONS.put("salesforceclosejob", () -> BulkJobOperations::closeJob);
        OPERATIONS.put("salesforceabortjob", () -> BulkJobOperations::abortJob);
        OPERATIONS.put("salesforcecreatejobv2", () -> BulkIngestOperations::createJobV2);
        OPERATIONS.put("salesforceuploadjobdatav2", () -> BulkIngestOperations::uploadJobDataV2);
        OPERATIONS.put("salesforceclosejobv2", () -> BulkIngestOperations::closeJobV2);
        OPERATIONS.put("salesforcedeletejobv2", () -> BulkIngestOperations::deleteJobV2);
        OPERATIONS.put("salesforcejobrecordresultsv2", () -> BulkIngestOperations::jobRecordResultsV2);
        OPERATIONS.put("salesforceconvertlead", () -> RecordOperations::convertLead);
        OPERATIONS.put("salesforcemerge", () -> RecordOperations::merge);
        OPERATIONS.put("salesforceundelete", () -> RecordOperations::undelete);
        OPERATIONS.put("salesforcegetdeleted", () -> RecordOperations::getDeleted);
        OPERATIONS.put("salesforcegetupdated", () -> RecordOperations::getUpdated);
        OPERATIONS.put("salesforcegetlimitinfo", () -> RecordOperations::getLimitInfo);
        OPERATIONS.put("salesforcegetuserinfo", () -> RecordOperations::getUserInfo);
        OPERATIONS.put("salesforcegetuserauthorizationurl", () -> OAuthOperations::authorizationUrl);
        OPERATIONS.put("salesforceauth", () -> OAuthOperations::accessToken);
        OPERATIONS.put("salesforcerefreshsession", () -> OAuthOperations::refreshToken);
    }

    @Override
    public void execute(StatementContext context) throws QueryException {
        String name = context.getString("operationname");
        // A null name skips toLowerCase and falls into the error below; "SalesforceCreateJob"
        // becomes "salesforcecreatejob" and finds createJob.
        Supplier<RequestOperation> operation = name == null ? null : OPERATIONS.get(name.toLowerCase());
        if (operation == null) throw new QueryException("", "The operation " + name + " is not supported.");
        // The lookup runs first, so an unsupported name fails before any constraint check; the
        // name passed here keeps its original case.
        context.getConnection().checkConstraint(context.getString("ConstraintType"), name);
        // The operation is built only after the constraint check has passed.
        operation.get().execute(context);
    }
}
