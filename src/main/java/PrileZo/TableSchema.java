package PrileZo;

/**
 * The columns of a Salesforce object as the statement wrapper reads them; the describe builds
 * these.
 */
public class TableSchema extends ObjectDescribe {
    public TableSchema(String entityName) {
        super(entityName);
    }

    /** The schema of the table's columns as a resolver builds it; the other values are not used. */
    public TableSchema(ResultList<?> columns, Object a, Object b, Object c, Object d, boolean e, TableInfo table, Object f, boolean g,
            Object h, Object i, boolean j, Object k) {
        super(table.getName());
        for (Object column : columns) add(new ColumnInfo(((ResultRow) column).getName(), table.getName()));
    }
}
