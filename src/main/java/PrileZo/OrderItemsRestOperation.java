package PrileZo;

/**
 * The operation of the OrderItemsRest table; not supported yet.
 */
public class OrderItemsRestOperation implements RequestOperation {
    @Override
    public void execute(StatementContext context) throws QueryException {
        throw new QueryException("", "The driver does not support the OrderItemsRest table yet.");
    }
}
