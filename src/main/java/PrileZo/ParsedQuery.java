package PrileZo;

/**
 * The query an operation runs: the parsed SELECT (null for SOQL passed through) and its text.
 */
public class ParsedQuery implements QueryDefinition {
    private final QuerySpecification query;
    private final String text;

    public ParsedQuery(QuerySpecification query, String text) {
        this.query = query;
        this.text = text;
    }

    public QuerySpecification getQuerySpecification() {
        return query;
    }

    /** The outermost query block: the query itself, as there are no set operations. */
    public QuerySpecification getOuterQuery() {
        return query;
    }

    public String getText() {
        return text;
    }

    /** The object the query reads. */
    public TableInfo getStatement() {
        return query.getFrom();
    }

    public StatementType getStatementType() {
        return StatementType.SELECT;
    }
}
