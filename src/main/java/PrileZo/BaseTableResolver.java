package PrileZo;

/**
 * Maps a result row (a select item) to the column it reads.
 */
public abstract class BaseTableResolver {
    public abstract Column resolve(TableInfo defaultTable, ResultRow row) throws Exception;
}
