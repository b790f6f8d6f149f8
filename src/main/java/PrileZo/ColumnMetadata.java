package PrileZo;

/**
 * The metadata of a column as the metadata providers give it: a Column. A result column of the
 * engine reads its names, position and attributes.
 */
public interface ColumnMetadata {
    String getProperty(String attribute);

    String getTableName();

    String getTableLabel();

    String getColumnName();

    String getColumnLabel();

    int getIndex();
}
