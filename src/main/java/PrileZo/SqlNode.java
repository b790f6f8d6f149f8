package PrileZo;

/**
 * A node of a parsed statement, built with the dialect handle (Table) of its language; clones
 * copy it with copyFrom.
 */
public abstract class SqlNode {
    private Table dialect;

    protected SqlNode(Table dialect) {
        this.dialect = dialect;
    }

    protected void copyFrom(SqlNode node) {
        this.dialect = node.dialect;
    }
}
