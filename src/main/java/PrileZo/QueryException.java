package PrileZo;

/**
 * An error of a query: parsing, planning or running it against Salesforce. The errors of the
 * SELECT path and of the operations it runs are of this kind.
 */
public class QueryException extends FunctionException {
    public QueryException(String message) {
        super("", message);
    }

    public QueryException(String code, String message) {
        super(code, message);
    }

    public QueryException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }

    /** The error as a QueryException, its code kept. */
    public static QueryException of(FunctionException e) {
        return e instanceof QueryException ? (QueryException) e : new QueryException(e.getCode(), e.getMessage(), e);
    }
}
