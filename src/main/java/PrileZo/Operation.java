package PrileZo;

/**
 * An operation that runs on an OperationRequest, such as the Bulk API 2.0 query.
 */
public interface Operation {
    String getDescription();

    void execute(OperationRequest request) throws ProviderException;
}
