package PrileZo;

/**
 * A column reference as the parser and the operations create it: a column of a table, or a path
 * through its relationships. "*" stands for all columns.
 */
public class ColumnReference extends FieldExpression {
    public ColumnReference(String qualifier, String path) {
        super(qualifier, path);
    }

    public ColumnReference(TableAlias table, String name) {
        super(null, name);
        this.table = table;
    }
}
