package PrileZo;

/**
 * The operation of the Bulk API 2.0 query; not supported yet.
 */
public class BulkV2QueryOperation implements RequestOperation {
  @Override
  public void execute(StatementContext context) throws QueryException {
    throw new QueryException("", "The driver does not support the Bulk API 2.0 query yet.");
  }
}
