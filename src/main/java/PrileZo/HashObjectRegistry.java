package PrileZo;

/**
 * The name the window functions give the registry of their partitions' rows.
 */
public class HashObjectRegistry extends RowRegistry {
    public HashObjectRegistry(EvaluationContext context) {
        super(context);
    }
}
