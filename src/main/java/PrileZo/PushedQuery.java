package PrileZo;

/**
 * A query an operation hands on to the SELECT operation, parsed from SQL.
 */
public class PushedQuery extends ParsedQuery {
  public PushedQuery(QuerySpecification query, String text) {
    super(query, text);
  }

  public static PushedQuery fromSql(String sql) throws QueryException {
    return new PushedQuery(new SqlParser(sql, null).parseSelect(), sql);
  }

  /** The parsed query, whose table (setTarget) can be set. */
  public QuerySpecification getSettings() {
    return getQuerySpecification();
  }
}
