package PrileZo;

/**
 * Ends a join cursor's fetch early: the fetch then gives no more rows.
 */
public class StopException extends QueryException {
    public StopException(String message) {
        super(message);
    }
}
