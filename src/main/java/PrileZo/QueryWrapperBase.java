package PrileZo;

/**
 * A wrapped statement as SOQL: its field list and its WHERE.
 */
public abstract class QueryWrapperBase {
    public abstract WhereClauseBuilder getFields() throws FunctionException;

    public abstract String getFieldList() throws FunctionException;

    public String getSelectList() throws FunctionException {
        return getFieldList();
    }

    public String getWhereClause() throws FunctionException {
        return getFields().buildQuery().trim();
    }
}
