package PrileZo;

/**
 * The tables of a query: the main table and those of its joins.
 */
public class AliasParser {
    public static NodeList<TableAlias> getTables(SelectQuery query) {
        NodeList<TableAlias> tables = new NodeList<TableAlias>();
        tables.add(query.getTable());
        for (JoinClause join : query.getJoins()) tables.add(join.getTable());
        return tables;
    }

    public static String getMainTable(SelectQuery query) {
        return query.getTableName();
    }
}
