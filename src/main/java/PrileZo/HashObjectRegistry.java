package PrileZo;

/**
 * The registry of the rows of a window function's partitions (a RowRegistry).
 */
public class HashObjectRegistry extends RowRegistry {
    public HashObjectRegistry(EvaluationContext context) {
        super(context);
    }
}
