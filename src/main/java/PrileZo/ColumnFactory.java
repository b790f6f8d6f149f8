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
}
