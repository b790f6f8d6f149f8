package PrileZo;

/**
 * The metadata of a column as the metadata providers give it: a Column.
 */
public interface ColumnMetadata {
}
