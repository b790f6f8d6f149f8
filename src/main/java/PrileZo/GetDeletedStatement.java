package PrileZo;

/**
 * GETDELETED FROM table WHERE date range: the records deleted in the range.
 */
public class GetDeletedStatement extends SqlStatement {
}
