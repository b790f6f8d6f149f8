package PrileZo;

/**
 * A data cursor that counts its rows as it advances in batches.
 */
public interface CountingCursor {
    boolean advance(int rows) throws Exception;

    int getPosition() throws Exception;

    boolean hasMoreBatches() throws Exception;
}
