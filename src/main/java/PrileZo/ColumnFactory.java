package PrileZo;

/**
 * Makes the columns a RowTransformer hands on: the source column's attributes, under the given
 * name, type, length, scale and expression.
 */
public class ColumnFactory {
    public static Column create(int type, int length, int scale, String name, String expression, Column source) {
        Column column = new Column(name);
        column.entityName = source.entityName;
        column.attributes.putAll(source.attributes);
        column.setSqlType(type);
        column.setAttribute("length", String.valueOf(length));
        column.setAttribute("scale", String.valueOf(scale));
        column.setAttribute("expression", expression);
        return column;
    }

    /** The column at a position under other table and column names and labels. */
    public static Column create(int index, String tableName, String tableLabel, String columnName, String columnLabel, Column source) {
        return ColumnMetadataImpl.derive(index, tableName, tableLabel, columnName, columnLabel, source);
    }
}
