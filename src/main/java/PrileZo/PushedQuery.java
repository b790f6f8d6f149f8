package PrileZo;

/**
 * A query an operation hands on to the SELECT operation, parsed from SQL. The engine pushes one
 * per table of a join (a row source, or the slices of one) to Salesforce.
 */
public class PushedQuery extends ParsedQuery {
    private AbstractRowSource rowSource;
    private SliceSet slices;

    public PushedQuery(QuerySpecification query, String text) {
        super(query, text);
    }

    public PushedQuery(AbstractRowSource rowSource) {
        this(rowSource instanceof QuerySpecification ? (QuerySpecification) rowSource : null, rowSource.getText());
        this.rowSource = rowSource;
    }

    public PushedQuery(SliceSet slices) {
        this(slices.getSlices().get(0));
        this.slices = slices;
    }

    public static PushedQuery fromSql(String sql) throws QueryException {
        return new PushedQuery(new SqlParser(sql, null).parseSelect(), sql);
    }

    /** The parsed query, whose table (setTarget) can be set. */
    public QuerySpecification getSettings() {
        return getQuerySpecification();
    }

    /** The query the engine pushes. */
    public AbstractRowSource getRowSource() {
        return rowSource != null ? rowSource : getQuerySpecification();
    }

    /** The slices of a query split by columns; null for one query. */
    public SliceSet getSlices() {
        return slices;
    }

    public String getSql() {
        return getText();
    }
}
