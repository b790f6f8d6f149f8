package PrileZo;

/**
 * Takes each record a batched step reads.
 */
public interface QueryCallback {
    void processDeletedRecords(RecordContext record) throws FunctionException;
}
