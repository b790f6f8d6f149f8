package PrileZo;

/**
 * An index of a table, as sys_indexes gives it: IndexName, ColumnName, IsUnique, IsPrimary, Type
 * and SortOrder.
 */
public class IndexInfo extends ServiceRequest {
}
