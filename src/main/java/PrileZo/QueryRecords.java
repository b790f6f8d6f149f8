package PrileZo;

/**
 * The records of the request's SOQL ("query"), as a procedure's operation runs it.
 */
public class QueryRecords extends QueryOperation {
}
