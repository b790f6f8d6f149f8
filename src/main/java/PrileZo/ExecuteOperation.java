package PrileZo;

import java.util.Hashtable;
import java.util.function.Supplier;

/**
 * The operation salesforceadoExecuteOperation: runs the operation its script names in
 * operationname (lower case in the table below: one line each). A procedure that sets a
 * ConstraintType is first checked against the connection's settings (checkConstraint).
 */
public class ExecuteOperation implements RequestOperation {
  static final Hashtable<String, Supplier<RequestOperation>> OPERATIONS = new Hashtable<String, Supplier<RequestOperation>>();

  static {
    OPERATIONS.put("salesforcedescribeobject", () -> CatalogOperations::describeObject);
    OPERATIONS.put("salesforcegetpolymorphiccolumnsrelations", () -> CatalogOperations::polymorphicRelations);
    OPERATIONS.put("salesforcegetcustomreport", CustomReportOperation::new);
  }

  @Override
  public void execute(StatementContext context) throws QueryException {
    String name = context.getString("operationname");
    Supplier<RequestOperation> operation = name == null ? null : OPERATIONS.get(name.toLowerCase());
    if (operation == null) throw new QueryException("", "The operation " + name + " is not supported.");
    context.getConnection().checkConstraint(context.getString("ConstraintType"), name);
    operation.get().execute(context);
  }
}
