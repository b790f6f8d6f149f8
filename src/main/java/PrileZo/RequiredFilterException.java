package PrileZo;

/**
 * Salesforce refused a query because the object needs a filter on certain columns; the columns
 * are named in the message and kept in {@link #getRequiredFields()}.
 */
public class RequiredFilterException extends QueryException {
    private final String[] fields;

    public RequiredFilterException(String code, String[] fields) {
        super(code, "The query must filter on the column(s): " + String.join(", ", fields) + ".");
        this.fields = fields;
    }

    public String[] getRequiredFields() {
        return fields;
    }
}
