package PrileZo;

/**
 * The metadata of a result column: its position, table, name, label and java.sql type with
 * length, precision and scale. The flags and the three trailing values are not used.
 */
public class ColumnMetadataImpl extends Column {
    public ColumnMetadataImpl(int index, String catalog, String schema, String tableName, String tableLabel, String columnName,
            String columnLabel, int type, int size, int length, int precision, int scale, boolean f1, boolean f2, boolean f3,
            boolean f4, boolean f5, boolean f6, boolean f7, Object o1, Object o2, Object o3) {
        super(columnName);
        this.index = index;
        this.entityName = Strings.isNullOrEmpty(tableName) ? null : tableName;
        this.qualifier = Strings.isNullOrEmpty(tableLabel) ? null : tableLabel;
        this.label = columnLabel;
        setSqlType(type);
        setAttribute("length", String.valueOf(length));
        setAttribute("precision", String.valueOf(precision));
        setAttribute("scale", String.valueOf(scale));
    }

    private ColumnMetadataImpl(String name) {
        super(name);
    }

    /** The column's metadata at another position, with other table and column names. */
    public static ColumnMetadataImpl derive(int index, String tableName, String tableLabel, String columnName, String columnLabel,
            ColumnMetadata metadata) {
        Column column = (Column) metadata;
        ColumnMetadataImpl c = new ColumnMetadataImpl(columnName);
        c.attributes.putAll(column.attributes);
        c.index = index;
        c.entityName = tableName;
        c.qualifier = tableLabel;
        c.label = columnLabel;
        return c;
    }
}
