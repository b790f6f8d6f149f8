package PrileZo;

/**
 * The query an operation runs: the parsed SELECT (null for SOQL passed through) and its text.
 */
public class ParsedQuery {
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

  public StatementType getStatementType() {
    return StatementType.SELECT;
  }
}
