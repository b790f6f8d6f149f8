package PrileZo;

/**
 * Builds the target columns of a batch from its source columns (ValueEncodingFilter).
 */
public interface RowTransformer {
    void transform(RowBatch batch) throws Exception;
}
