package PrileZo;

/**
 * An item of a pivot's select list that projects its source's columns.
 */
public class ProjectionItem extends ResultRow {
    public ProjectionItem(Expression value, String alias) {
        super(value, alias);
    }
}
