package PrileZo;

/**
 * The result column of an aggregate: its position, function name, alias and type.
 */
public class ResultColumn extends ColumnMetadataImpl {
    public ResultColumn(int index, String catalog, String schema, String tableName, String tableLabel, String columnName,
            String columnLabel, int type, int size, int length, int precision, int scale, boolean f1, boolean f2, boolean f3,
            boolean f4, boolean f5, boolean f6, boolean f7, Object o1, Object o2, Object o3) {
        super(index, catalog, schema, tableName, tableLabel, columnName, columnLabel, type, size, length, precision, scale, f1, f2, f3, f4, f5,
                f6, f7, o1, o2, o3);
    }
}
