package PrileZo;

/**
 * The columns of a batch as a RowTransformer sees them: those it is given and those it hands on.
 */
public class RowBatch {
    public Column[] sourceColumns;
    public Column[] targetColumns;
}
