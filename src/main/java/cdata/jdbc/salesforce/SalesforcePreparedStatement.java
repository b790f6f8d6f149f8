package cdata.jdbc.salesforce;

import PrileZo.ParameterizedStatement;
import PrileZo.JdbcConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * All PreparedStatement behavior is inherited from ParameterizedStatement; only construction is defined here.
 */
public class SalesforcePreparedStatement
    extends ParameterizedStatement
    implements PreparedStatement
{
  public SalesforcePreparedStatement(JdbcConnection conn, String sql, int resultsetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
  {
    // The 2 is fixed, as for SalesforceStatement; the caller's three settings pass through unchanged.
    super(conn, sql, 2, resultsetType, resultSetConcurrency, resultSetHoldability);
  }
}
