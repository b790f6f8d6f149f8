package cdata.jdbc.salesforce;

import PrileZo.JdbcConnection;
import PrileZo.JdbcStatement;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * All Statement behavior is inherited from JdbcStatement; only construction is defined here.
 */
public class SalesforceStatement
    extends JdbcStatement
    implements Statement
{
  public SalesforceStatement(JdbcConnection conn, int resultsetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
  {
    // The 2 is fixed; the caller's three settings pass through unchanged.
    super(conn, 2, resultsetType, resultSetConcurrency, resultSetHoldability);
  }
}
