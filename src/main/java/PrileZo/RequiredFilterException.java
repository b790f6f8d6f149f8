package PrileZo;

/**
 * Salesforce refused a query because the object needs a filter on certain columns; the columns
 * are named in the message.
 */
public class RequiredFilterException extends QueryException {
    public RequiredFilterException(String code, String[] fields) {
        super(code, "The query must filter on the column(s): " + String.join(", ", fields) + ".");
    }
}
