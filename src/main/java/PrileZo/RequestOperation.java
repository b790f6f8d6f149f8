package PrileZo;

/**
 * An operation the scripts call by name: it reads its request from the context and gives its
 * rows through setOutput and commitRow.
 */
public interface RequestOperation {
    void execute(StatementContext context) throws QueryException;
}
