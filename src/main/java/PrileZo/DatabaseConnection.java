package PrileZo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.w3c.dom.Element;

/**
 * Where the driver's statements meet Salesforce: runs a script's method block (runScript) and
 * opens a SELECT over one object (open): the SYS_DATA script's GET block runs
 * salesforceadoSelect, whose rows, page after page, come out of the cursor.
 */
public class DatabaseConnection {
    private final SalesforceConnection connection;

    public DatabaseConnection(SalesforceConnection connection) {
        this.connection = connection;
    }

    public SalesforceConnection getConnection() {
        return connection;
    }

    /** Runs the script's block for the method; its rows go to the sink. Returns the next page's link, or null. */
    public String runScript(Element script, String method, ServiceRequest input, Hashtable<String, Object> objects,
            RequestPreparer sink) throws QueryException {
        StatementContext context = new StatementContext(connection, input, objects, sink);
        new ScriptInterpreter(context, method).run(script);
        return context.getNextPageLink();
    }

    /**
     * Opens a SELECT of columns of one object (at most maxRows rows, 0 or less for all), with the
     * values of its parameters. The script's inputs given in the WHERE as
     * "Input = 'value'" (SOQL) are taken out of it; "*" stands for all columns.
     */
    public ResultCursor open(SelectQuery query, ParameterList parameters, int maxRows) throws QueryException {
        Hashtable<String, Object> objects = new Hashtable<String, Object>();
        objects.put("statement", query);
        objects.put("behavior", 0);
        objects.put("parameters", parameters == null ? new ParameterList() : parameters);
        Element script = ScriptInterpreter.load("SYS_DATA.RSD");
        ServiceRequest input = new ServiceRequest();
        if (query.isPassthrough()) {
            objects.put("query", new ParsedQuery(null, query.getText()));
            input.setValue("Table", new ProjectionParser().parse(query.getText()).getObjectName());
            return new ResultCursor(this, script, input, objects, null, maxRows);
        }
        rewrite(query);
        boolean joined = !query.getJoins().isEmpty() || query.isDerived();
        QueryParser soql = new QueryParser(new ReplicationEndpoint(connection), (SelectStatement) query, null,
                SalesforceFunction.usesDisplayNames(connection), false);
        boolean serverAggregate = !joined && connection.getBooleanProperty("ServerSideAggregation", true) && soql.isServerAggregate();
        if (!serverAggregate && (joined || hasExpressions(query) || soql.isAggregating() || query.isDistinct())) {
            return new SourceContext(this, query, parameters).open(maxRows);
        }
        String table = query.getTableName();
        Element view = MetadataProvider.view(table);
        if (view != null) return openView(view, query, objects, maxRows);
        objects.put("query", new ParsedQuery((QuerySpecification) query, query.getText()));
        input.setValue("Table", table);
        for (ServiceRequest declaration : ScriptInterpreter.getInfo(script, "input")) {
            String name = declaration.getValue("name");
            String[] value = new String[1];
            if (!name.equals("*") && !name.equalsIgnoreCase("Table")) query.setWhere(strip(query.getWhere(), name, value));
            if (value[0] != null) input.setValue(name, value[0]);
        }
        ResultCursor cursor = new ResultCursor(this, script, input, objects, query, maxRows);
        ResultList<ResultRow> items = query.getColumns();
        for (int i = 0; i < items.size(); i++) {
            ResultRow item = items.get(i);
            if ("*".equals(item.getColumnName())) {
                items.remove(i--);
                for (ColumnInfo c : MetadataHelper.describe(connection, table).getColumns()) {
                    items.add(++i, new ColumnReference(query.getTable(), c.getName()));
                }
            }
        }
        int aggregates = 0;
        for (ResultRow item : items) {
            Column c = item.getColumnName() == null ? null : MetadataHelper.resolveColumn(connection, table, item.getColumnName());
            String name = item.getColumnName() == null ? item.getName() : item.getColumnName();
            if (serverAggregate && item.getValue() instanceof FunctionExpression) {
                // SOQL names the aggregates of its result expr0, expr1, ...
                c = aggregateColumn(table, (FunctionExpression) item.getValue());
                cursor.addColumn(c, name, item.getName(), new ColumnReference((String) null, "expr" + aggregates++));
                continue;
            }
            // and a grouped relationship field by its last segment (Account.Name as Name)
            cursor.addColumn(c == null ? new ColumnInfo(name, null) : c, name, item.getName(),
                    serverAggregate ? new ColumnReference((String) null, name.substring(name.lastIndexOf('.') + 1)) : item);
        }
        return cursor;
    }

    /** Opens the SELECT of a request the engine pushes. */
    public ResultCursor open(QueryRequest request, ParameterList parameters, int maxRows) throws QueryException {
        return open(request.getQuery(), parameters, maxRows);
    }

    /**
     * The rules the engine rewrites a query by before it is run: conditions normalized, "column
     * IN (SELECT column FROM the same table)" tested as "column IS NOT NULL", and joins SOQL cannot
     * take as relationships marked for the engine's nested joins.
     */
    private void rewrite(SelectQuery query) throws QueryException {
        List<Exception> errors = new ArrayList<Exception>();
        QueryContext context = new QueryContext(connection);
        new RuleRewriter(context, errors).apply(query);
        try {
            new InClauseSimplifier(null, errors).rewrite(query, context);
        } catch (Exception e) {
            errors.add(e);
        }
        new NestedJoinProcessor(context, errors).apply(query);
        if (!errors.isEmpty()) throw new QueryException("", Strings.getMessage(errors.get(0)), errors.get(0));
    }

    /** The column of an aggregate SOQL computes: COUNT an int, AVG a double, the others their column's type. */
    private Column aggregateColumn(String table, FunctionExpression f) {
        Column argument = MetadataHelper.resolveColumn(connection, table, ((FieldExpression) f.getArguments().get(0)).getColumnName());
        ColumnInfo c = new ColumnInfo(f.getFunctionName(), null);
        c.setSqlType(f.getFunctionName().equalsIgnoreCase("COUNT") ? java.sql.Types.INTEGER
                : f.getFunctionName().equalsIgnoreCase("AVG") || argument == null ? java.sql.Types.DOUBLE : argument.getSqlType());
        return c;
    }

    /** True when an item of the select list is neither a column nor a constant. */
    private static boolean hasExpressions(SelectQuery query) {
        for (ResultRow item : query.getColumns()) {
            if (!(item instanceof FieldExpression) && !item.getValue().isConstant()) return true;
        }
        return false;
    }

    /**
     * Runs a statement that changes data or tables: the block of its script, with the table and the
     * script's inputs given as columns (ExternalIdColumn) taken out of the statement's values. Each
     * row the operation gives is a row changed.
     */
    public QueryResult execute(ChangeStatement statement, ParameterList parameters, Hashtable<String, Object> options) throws QueryException {
        Hashtable<String, Object> objects = options == null ? new Hashtable<String, Object>() : options;
        objects.put("statement", statement);
        objects.put("parameters", parameters == null ? new ParameterList() : parameters);
        String[] block = statement.getScriptBlock();
        Element script = ScriptInterpreter.load(block[0]);
        ServiceRequest input = new ServiceRequest();
        input.setValue("Table", statement.getTableName());
        for (ServiceRequest declaration : ScriptInterpreter.getInfo(script, "input")) {
            for (int i = 0; i < statement.getColumns().size(); i++) {
                ResultRow column = statement.getColumns().get(i);
                if (!column.getName().equalsIgnoreCase(declaration.getValue("name")) || column.getName().equalsIgnoreCase("Table")) continue;
                input.setValue(declaration.getValue("name"), column.getValue().toText(null));
                statement.getColumns().remove(i--);
            }
        }
        int[] rows = new int[1];
        runScript(script, block[1], input, objects, row -> rows[0]++);
        return new QueryResult(rows[0]);
    }

    /**
     * Opens a SELECT of a view script of the registry (sys_tables, Formulas, ...): the WHERE's
     * "name = constant" gives the script's inputs (taken out of the WHERE) and the values of its
     * filterable columns; a required column without one is refused. The cursor filters the rows by
     * the rest of the WHERE.
     */
    private ResultCursor openView(Element script, SelectQuery query, Hashtable<String, Object> objects, int maxRows) throws QueryException {
        String title = XPathReader.children(script, "rsb:info").get(0).getAttribute("title");
        ServiceRequest input = new ServiceRequest();
        for (ServiceRequest declaration : ScriptInterpreter.getInfo(script, "input")) {
            String[] value = new String[1];
            query.setWhere(strip(query.getWhere(), declaration.getValue("name"), value));
            if (value[0] != null) input.setValue(declaration.getValue("name"), value[0]);
        }
        for (ServiceRequest declaration : ScriptInterpreter.getInfo(script, "attr")) {
            String[] value = new String[1];
            strip(query.getWhere(), declaration.getValue("name"), value);
            if (value[0] != null) input.setValue(declaration.getValue("name"), value[0]);
            else if ("true".equals(declaration.getValue("required"))) {
                throw QueryException.of(ErrorFactory.create("300", "The attribute {0} is required by {1}.", declaration.getValue("name"), title));
            }
        }
        ResultCursor cursor = new ResultCursor(this, script, input, objects, query, maxRows);
        cursor.clientSide = true;
        List<ColumnInfo> columns = MetadataProvider.columns(script, "attr");
        ResultList<ResultRow> items = query.getColumns();
        for (int i = 0; i < items.size(); i++) {
            if ("*".equals(items.get(i).getColumnName())) {
                items.remove(i--);
                for (ColumnInfo c : columns) items.add(++i, new ColumnReference(query.getTable(), c.getName()));
            }
        }
        if (columns.isEmpty()) cursor.addColumnsOfRows();
        for (ResultRow item : columns.isEmpty() ? new ResultList<ResultRow>() : items) {
            String name = item.getColumnName() == null ? item.getName() : item.getColumnName();
            Column c = null;
            for (ColumnInfo column : columns) c = column.getName().equalsIgnoreCase(name) ? column : c;
            if (c == null && item.getColumnName() != null) throw new QueryException("", "The column [" + name + "] does not exist in [" + title + "].");
            cursor.addColumn(c == null ? new ColumnInfo(name, null) : c, name, item.getName(), item);
        }
        return cursor;
    }

    /**
     * Takes "name = constant" out of the ANDs at the top of the condition: its value goes into the
     * array. Returns the condition without it (null when nothing is left); the given one is not
     * changed.
     */
    static Criteria strip(Criteria condition, String name, String[] value) {
        if (condition instanceof CompoundCriteria && ((CompoundCriteria) condition).getLogic() == LogicalOperator.And) {
            CompoundCriteria and = (CompoundCriteria) condition;
            Criteria left = strip((Criteria) and.getLeft(), name, value);
            Criteria right = strip((Criteria) and.getRight(), name, value);
            if (left == null || right == null) return left == null ? right : left;
            return left == and.getLeft() && right == and.getRight() ? and : new LogicalCondition(left, LogicalOperator.And, right);
        }
        if (condition instanceof Comparison && ((Comparison) condition).getOperator() == Operator.EQUAL
                && name.equalsIgnoreCase(((Comparison) condition).getColumnName()) && ((Comparison) condition).getRightExpression().isConstant()) {
            value[0] = ((Comparison) condition).getRightExpression().toText(null);
            return null;
        }
        return condition;
    }
}
