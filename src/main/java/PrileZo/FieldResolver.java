package PrileZo;

/**
 * Names the columns of a query for SOQL: the column's path from the query's object.
 */
public class FieldResolver {
    protected final SelectQuery query;

    public FieldResolver(SelectQuery query) {
        this.query = query;
    }

    public FieldRef resolve(ResultRow column) {
        String path = column.getColumnName();
        return new FieldRef(path, query.getTableName(), path.substring(path.lastIndexOf('.') + 1));
    }
}
