package PrileZo;

import java.util.Hashtable;

/**
 * The access restrictions of the tables a query reads (AccessRestriction by table name). Salesforce
 * restricts no object's queries so, so the driver registers none.
 */
public class Restrictions {
  private final Hashtable<String, AccessRestriction> restrictions = new Hashtable<String, AccessRestriction>();

  public Object getRestriction(TableInfo table) {
    return restrictions.get(table.getName().toLowerCase());
  }

  /** The query of a vertically restricted table, in slices: none is run, so the caller runs the plain query. */
  public QueryCursor open(QueryRequest request, int rowLimit, ExecutionContext context, DateRangeContext settings) {
    return null;
  }
}
