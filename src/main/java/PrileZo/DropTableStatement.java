/*
 * Runs a DROP TABLE statement against the connection and, when the ResetSchemaCacheOnDDL setting
 * is on, clears the schema cache afterwards. Validation adds a capability check for write
 * operations.
 */
package PrileZo;

class DropTableStatement extends StatementOptions
{

  @Override
  protected QueryResult executeDrop()
      throws Exception
  {
    QueryContext context = new QueryContext(sqlText, sqlParameters, null, null);
    DatabaseConnection connClient = getConnection();
    statement = prepareStatement(connClient, context);
    QueryResult result = connClient.execute(statement, parameters, executionOptions);

    // A failed cache reset is only logged, so the drop result is still returned to the caller.
    if (settings.getBoolean(ResetSchemaCacheOnDDL.ResetSchemaCacheOnDDL, false))
    {
      try
      {
        resetSchemaCache();
      }
      catch (Exception e)
      {
        settings.log(3, LogCategory.STATEMENT, "Resetting cache in DROP TABLE statement is failed. Error: " + Strings.getMessage(e));
      }
    }

    return result;
  }

  @Override
  protected void validate()
      throws Exception
  {
    super.validate();
    if (isWriteOperation && ! settings.hasCapability(1))
    {
      throw ProviderErrors.create("DropTableStatement", "The provider does not allow the \"{0}\" operation.", new Object[]
      { "DROP" });
    }
  }
}
