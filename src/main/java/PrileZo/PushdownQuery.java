/*
 * Opens the cursor behind one table source of a join. openCursor turns a pivot, an unpushed join
 * or a subquery into a row source. Projection, group and slice row sources run through the
 * execution context, and everything else goes to executeRemote, which plans and pushes the query.
 * positionOf and rewindCursor set the shared fetched flag, and fetchFrom reads and clears it. A
 * row limit of Behaviors.SCHEMA_ONLY asks for columns only.
 */
package PrileZo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PushdownQuery extends AbstractJoinCursor<QueryCursor> {
	private DatabaseConnection executor;
	private ExecutionContext executionContext;
	/**
	 * Set for LEFT_SEMI joins; passed to each planQuery call, and makes executeRemote open on the
	 * execution context's database instead of executor.
	 */
	private boolean leftSemi;
	/**
	 * From the UseRSBTime flag, default false; handed to each ColumnBinding and returned by
	 * collectOrdered.
	 */
	private boolean useRsbTime;
	/**
	 * fetchFrom builds a row only while this is true.
	 */
	private boolean fetched = false;

	PushdownQuery(DatabaseConnection executor, ExecutionContext context, TableInfo source, JoinType joinType,
			JoinOptions options) {
		super(source, joinType, options);
		this.executor = executor;
		this.executionContext = context;
		leftSemi = joinType == JoinType.LEFT_SEMI;
		useRsbTime = context.getConnectionSettings().getFlag(ConfigKey.UseRSBTime, false);
	}

	protected Column[] createCursor(QueryCursor cursor, SourceContext context) throws Exception {
		return cursor.getColumns();
	}

	protected void releaseCursor(QueryCursor c) throws Exception {
		if (c != null) {
			c.close();
		}
	}

	/**
	 * A rowLimit of Behaviors.SCHEMA_ONLY is treated as a schema-only request throughout this
	 * class, both when passed in and when set here.
	 */
	protected QueryCursor openCursor(SourceContext context, TableInfo info, Column[] topSelectColumns, Row lastRow,
			int rowLimit) throws Exception {

		boolean pushedJoin = false;
		String logMsg = QueryLog.debugEnabled ? "Composing query to push into '" + executor + "'" : "";
		AbstractRowSource rowSource = null;

		// The pivot source is planned, and the first query's row source is bound to the names from
		// getColumnNames, which may itself open a schema-only cursor.
		if (info.getPivot() != null) {
			QueryPlan plan = context.planQuery(leftSemi, info, executionContext.getConnectionSettings());
			AbstractRowSource queriedSrc = plan.getQueries()[0].getRowSource();
			ResultList<ResultRow> rows = queriedSrc.getItems();
			AbstractRowSource baseSrc = context.bindRowSource(queriedSrc, info,
					getColumnNames(rows, info, context, topSelectColumns, lastRow));
			if (baseSrc != null && QueryLog.debugEnabled) {
				String op = info.getPivot().getOperation() == OperationType.PIVOT ? "pivot" : "unpivot";
				logMsg = "*** Construct and execute internal " + op + " query ***\n\t" + baseSrc;
			}
			rowSource = baseSrc;
		} else if (info.getJoin() != null) {
			String alias = info.getTableName();
			// An alias starting with SourceContext.PUSHED_JOIN marks a pushed join: rowSource
			// stays null, so executeRemote opens it; other joins are planned here.
			pushedJoin = !StringUtils.isEmpty(alias) && alias.startsWith(SourceContext.PUSHED_JOIN);
			if (!pushedJoin) {
				QueryPlan plan = context.planQuery(leftSemi, info, executionContext.getConnectionSettings());
				rowSource = plan.getQueries()[0].getRowSource();
			}
			if (QueryLog.debugEnabled) {
				logMsg = pushedJoin ? "*** Pushing join ***" : "*** Executing nested join ***";
			}
		} else if (info.isTableValuedFunction()) {
			if (QueryLog.debugEnabled) {
				logMsg = "*** Executing TVF-query ***";
			}
		} else {
			rowSource = info.getSubquery();
			if (rowSource != null) {
				if (QueryLog.debugEnabled) {
					if (rowSource instanceof CteQuery) {
						boolean isRecursive = ((CteQuery) rowSource).isRecursive();
						String cteName = ((CteQuery) rowSource).getCteName();
						String str = isRecursive ? "recursive " : "union ";
						logMsg = "*** Executing " + str + "CTE query of name '" + cteName + "' ***\n\t" + rowSource;
					} else {
						logMsg = "*** Executing sub-query ***\n\t" + rowSource;
					}
				}
				// The subquery's table is registered and then checked; if the context marks it
				// schema-only, the row limit drops to SCHEMA_ONLY. A call that is already
				// schema-only skips both steps.
				if (rowLimit != Behaviors.SCHEMA_ONLY) {
					context.registerTable(info);
					if (context.isSchemaOnly(info)) {
						rowLimit = Behaviors.SCHEMA_ONLY;
						if (QueryLog.debugEnabled) {
							logMsg = "*** Executing sub-query (schema-only detected) ***\n\t" + rowSource;
						}
					}
				}
			}
		}

		QueryCursor c = null;
		Exception error = null;
		try {
			QueryLog.trace(logMsg);
			// A null row source, which includes every table-valued function, or any other kind of
			// row source goes to executeRemote.
			boolean originalRowSource = rowSource != null && (rowSource instanceof ProjectionRowSource
					|| rowSource instanceof GroupRowSource || rowSource instanceof SliceSet);
			c = originalRowSource ? openPushedQuery(rowSource, lastRow, rowLimit, context)
					: executeRemote(info, context, rowLimit);
		} catch (Exception ex) {
			error = ex;
			throw ex;
		} finally {
			QueryLog.finish(error, c);
		}
		return c;
	}

	private String[] getColumnNames(ResultList<ResultRow> rows, TableInfo info, SourceContext context,
			Column[] topSelectColumns, Row lastRow) throws Exception {

		Column[] cols = null;
		// A pivot always resolves its columns; an unpivot does so only when a selected item is a
		// ProjectionItem or is named *.
		boolean resolve = info.getPivot().getOperation() == OperationType.PIVOT;
		if (!resolve) {
			for (ResultRow item : rows) {
				if (item instanceof ProjectionItem
						|| StringUtils.equalsIgnoreCase(item.getName(), "*")) {
					resolve = true;
					break;
				}
			}
		}
		if (resolve) {
			// Base tables are described from metadata. Other sources are run as a schema-only
			// query (row limit 2) to read their columns, and that query is closed again.
			QueryCursor schema = null;
			cols = info.isBaseTable()
					? executionContext.getConnectionSettings().describe(info.getCatalog(), info.getSchema(), info.getTableName())
					: (schema = openCursor(context, new TableInfo(info.getCatalog(), info.getSchema(), info.getTableName(),
							info.getAlias(), info.getHints(), info.getJoin(), info.getSubquery(), info.getArguments(),
							info.getCondition(), null), topSelectColumns, lastRow, Behaviors.SCHEMA_ONLY)).getColumns();
			// For a base table, schema stays null, so nothing is closed.
			releaseCursor(schema);
		}
		if (cols == null)
			return null;

		String[] ret = new String[cols.length];
		HashSet<String> columnSet = new HashSet<String>();
		for (int i = 0; i < cols.length; i++) {
			Column c = cols[i];
			// The alias wins when present. Duplicates match case-insensitively: for columns Id and
			// ID, the second triggers AliasValidator.check on the pivot source, yet it is still
			// added.
			String name = StringUtils.isEmpty(c.getAlias()) ? c.getName() : c.getAlias();
			String lowerCaseName = name.toLowerCase();
			if (columnSet.contains(lowerCaseName)) {
				TableInfo f = new TableInfo(info.getPivot().getSource());
				AliasValidator.check(name, f);
			}
			columnSet.add(lowerCaseName);
			ret[i] = name;
		}
		return ret;
	}

	private QueryCursor executeRemote(TableInfo table, SourceContext context, int rowLimit) throws Exception {

		boolean forced;
		// Dummy tables, virtual tables, and a native cursor the current request already holds for
		// this table name are each returned before any planning.
		if (DummyTables.isDummy(table))
			return DummyTables.dummyCursor();
		if (VirtualTables.isVirtual(table))
			return VirtualTables.open(table.getArguments());

		QueryCursor prev = null;
		QueryRequest prevReq = context.getState().getRequest();
		if (prevReq != null && (prev = prevReq.findNative(table.getTableName())) != null) {
			return prev;
		}
		ConnectionSettings settings = executionContext.getConnectionSettings();
		QueryPlan plan = context.planQuery(leftSemi, table, settings);
		PushedQuery[] queries = plan.getQueries();
		// If no rows are expected, a base table gets an EmptyCursor from a copy of its metadata
		// and nothing is sent; other tables are pushed with the SCHEMA_ONLY limit.
		if (context.isSchemaOnly(table)) {
			if (table.isBaseTable()) {
				if (QueryLog.debugEnabled) {
					QueryLog.info(queries.length > 1
							? "!!! Sliced pushed query suppressed because the empty resultset is expected. Metadata request only !!!"
							: "!!! Pushed query suppressed because the empty resultset is expected. Metadata request only !!! -> \n\t"
									+ queries[0].getRowSource());
				}
				return emptyCursor(ColumnArrays.copyOf(
						settings.describe(table.getCatalog(), table.getSchema(), table.getTableName())));
			}
			rowLimit = Behaviors.SCHEMA_ONLY;
			if (QueryLog.debugEnabled) {
				QueryLog.info(
						"!!! Pushed query assigned with CCmdBehavior.SCHEMA_ONLY because the empty resultset is expected !!! -> \n\t"
								+ queries[0].getRowSource());
			}
		}
		forced = context.isForced(table) || plan.requiresSchema();

		// When several queries are planned, their row sources are united into one UnitedSlices set
		// and run by a SlicedQueryExecutor.
		if (queries.length > 1) {
			SliceSet clause = new UnitedSlices();
			if (QueryLog.debugEnabled) {
				QueryLog.info("*** Sliced! Composing united resultset with ");
			}
			for (int i = 0; i < queries.length; i++) {
				PushedQuery query = queries[i];
				if (QueryLog.debugEnabled) {
					System.out.println("\t\tslice (" + i + ") >>> " + query.getSettings());
				}
				clause.add(query.getRowSource());
			}
			return openSlicedQuery(clause, rowLimit, context, forced);
		}

		// Skipped for schema-only requests. A vertical access restriction wraps the query in a
		// VerticalSlice with the restriction's limit; if that open returns null, a warning is
		// logged and the normal path below runs.
		if (rowLimit != Behaviors.SCHEMA_ONLY) {
			Object restriction = context.getState().getRestrictions().getRestriction(table);
			if (restriction instanceof AccessRestriction) {
				if (((AccessRestriction) restriction).isVertical()) {
					SliceSet scope = new VerticalSlice(((AccessRestriction) restriction).getLimit());
					scope.add(queries[0].getRowSource());
					if (prevReq != null)
						prevReq.register(queries[0].getRowSource().getRowName(), prevReq.getMapping(table));
					if (QueryLog.debugEnabled) {
						QueryLog.info("*** Slicing the pushed query vertically *** -> \n\t" + queries[0].getRowSource());
					}
					QueryCursor cursor = openVerticalSlice(scope, rowLimit, context, forced);
					if (cursor != null) {
						return cursor;
					}
					QueryLog.info(
							"*** (Warning!) Slicing the pushed query vertically did not succeed *** -> \n\t"
									+ queries[0].getRowSource());
				}
			}
		}
		// The request builds on the current request and its fetch options, and is registered with
		// the execution context before any open below.
		QueryRequest request = executionContext.buildRequest(context.getState().getRequest(), queries[0], null,
				context.getState().getFetchOptions());
		if (QueryLog.debugEnabled) {
			AbstractRowSource q = queries[0].getRowSource();
			String text = q == null ? queries[0].getSql() : q.toString();
			QueryLog.info("*** Pushed query " + (rowLimit == Behaviors.SCHEMA_ONLY ? "(schema only) " : "") + "*** -> \n\t" + text);
		}
		executionContext.registerRequest(request);
		// A forced request opens through the execution context, skipping the connection and the
		// table-function checks.
		if (forced) {
			return executionContext.openPushed(request, request.getParams(), rowLimit);
		}
		DatabaseConnection connection = leftSemi ? executionContext.getDatabase() : executor;
		QueryLog.logParams(request.getParams(), "Pushed parameters: ");
		// A passthrough alias marks the request as passthrough. Otherwise, unless QueryPassthrough
		// is set or the request allows passthrough, a known table function runs via
		// TableFunctionExecutor. Any other name must match ServerSideFunctions case-insensitively,
		// or an exception is thrown.
		if (table.isTableValuedFunction()) {
			boolean tableFuncs = settings.getBoolean("QueryPassthrough", false)
					|| request.isPassthrough();
			if (AliasValidator.isPassthrough(table)) {
				request.setPassthrough(true);
			} else if (!tableFuncs) {
				if (TableFunctionExecutor.isTableFunction(table)) {
					TableFunctionExecutor functionExecutor = new TableFunctionExecutor(settings,
							settings.getTableFunctions());
					return functionExecutor.open(request, request.getParams(), rowLimit);
				} else {
					String[] supported = settings
							.getStringArray(ConfigKey.ServerSideFunctions, (String[]) null);
					boolean found = false;
					for (int i = 0; supported != null && i < supported.length && !found; i++) {
						String func = supported[i];
						found = StringUtils.equalsIgnoreCase(table.getTableName(), func);
					}
					if (!found) {
						throw new Exception("Table value function [" + table.getTableName() + "] is not supported");
					}
				}
			}
		}
		return connection.open(request, request.getParams(), rowLimit);
	}

	private QueryCursor emptyCursor(Column[] columns) {
		return new EmptyCursor(columns);
	}

	private QueryCursor openSlicedQuery(SliceSet clause, int rowLimit, SourceContext context, boolean forced)
			throws Exception {
		SlicedQueryExecutor sliced = new SlicedQueryExecutor(clause.getSlices(), executor, executionContext, rowLimit,
				context, forced);
		sliced.open();
		return sliced;
	}

	private QueryCursor openVerticalSlice(SliceSet scope, int rowLimit, SourceContext sfctx,
			boolean forced) throws Exception {
		// Opening is left to the context's restrictions object; a null result makes executeRemote
		// fall back to the normal pushed path.
		QueryRequest baseRequest = sfctx.getState().getRequest();
		PushedQuery range = new PushedQuery(scope);
		QueryRequest request = executionContext.buildRequest(baseRequest, range, null, null);
		return sfctx.getState().getRestrictions().open(request, rowLimit, executionContext, executionContext.getConnectionSettings());
	}

	/**
	 * Walks the plan against the current state, whereas createPlanAt walks it with one row; either
	 * returns null when the context gives no walker.
	 */
	private TreeWalker createPlan(AbstractRowSource rowSrc, SourceContext sfctx) throws Exception {
		TreeWalker plan = sfctx.createWalker(rowSrc);
		if (plan != null)
			plan.visitAll(sfctx.getState());
		return plan;
	}

	private TreeWalker createPlanAt(AbstractRowSource rowSrc, SourceContext sfctx, Row row) throws Exception {
		TreeWalker plan = sfctx.createWalker(rowSrc);
		if (plan != null)
			plan.visitAllWith(row);
		return plan;
	}

	protected boolean collectOrdered() {
		return useRsbTime;
	}

	protected QueryCursor openPushedQuery(AbstractRowSource c, Row row, int rowLimit, SourceContext context)
			throws Exception {
		// A rewindable cursor gets a plan walker, built at row when one is given, and opens
		// forced. A non-direct mocked query opens straight on executor with a row limit of 0; a
		// direct one opens forced.
		QueryRequest baseRequest = context.getState().getRequest();
		QueryRequest request = executionContext.buildRequest(baseRequest, new PushedQuery(c), null, null);
		TreeWalker plan;
		boolean forced = false;
		if (isRewindable()) {
			plan = row == null ? createPlan(c, context) : createPlanAt(c, context, row);
			if (plan != null)
				request.setWalker(plan);
			forced = true;
		} else if (c instanceof MockedQuery) {
			if (!((MockedQuery) c).isDirect()) {
				if (QueryLog.debugEnabled) {
					QueryLog.info("*** Part of the mocked query pushed directly to provider  -> \n\t" + c);
				}
				QueryLog.logParams(request.getParams(), "Pushed parameters: ");
				return executor.open(request, request.getParams(), 0);
			}
			forced = true;
		}
		return executionContext.openRequest(request, rowLimit, forced);
	}

	@Override
	protected void applyHint(QueryCursor c, OutputSpec cl) {
		// EmptyCursor ignores the listener.
		c.setListener(cl);
	}

	@Override
	protected Row fetchFrom(QueryCursor c, Row row) throws Exception {
		// A row is filled only after fetched was set and while the cursor reports isExhausted,
		// binding each value with its column type and useRsbTime; otherwise fetched is cleared and
		// null returned.
		if (c != null && fetched && c.isExhausted()) {
			Column[] cols = c.getColumns();
			for (int i = 0; i < cols.length; i++) {
				row.add(new ColumnBinding(c.getValue(i), cols[i].getDataType(), useRsbTime));
			}
			return row;
		}
		fetched = false;
		return null;
	}

	@Override
	protected int countCursor(QueryCursor c) throws Exception {
		// The cast requires a CountingCursor; a successful advance(-1) yields the position,
		// otherwise -1.
		if (((CountingCursor) c).advance(-1)) {
			return ((CountingCursor) c).getPosition();
		}
		return -1;
	}

	@Override
	protected int positionOf(QueryCursor c) throws Exception {
		// Unlike countCursor, this also needs more batches, and success sets fetched so fetchFrom
		// can build a row.
		if (((CountingCursor) c).hasMoreBatches() && ((CountingCursor) c).advance(-1)) {
			fetched = true;
			return ((CountingCursor) c).getPosition();
		}
		return -1;
	}

	@Override
	protected void rewindCursor(QueryCursor c) throws Exception {
		// The availability result is not checked; fetched is set either way.
		c.isRowAvailable(FetchMode.DEFAULT);
		this.fetched = true;
	}

	/**
	 * Columns without rows: never open, never exhausted, never holding a row, zero rows, and null
	 * for every value.
	 */
	class EmptyCursor implements QueryCursor {

		private Column[] columns;

		public EmptyCursor(Column[] columns) {
			this.columns = columns;
			// Null becomes an empty array. Columns whose IsPseudoColumn attribute is true, in any
			// case, are dropped, so three columns with one pseudo column leave two; otherwise the
			// passed array is kept.
			if (columns == null) {
				this.columns = new Column[0];
				return;
			}
			List<Column> trimmed = new ArrayList<Column>();
			for (Column col : columns) {
				boolean isPseudo = StringUtils.equalsIgnoreCase(col.getAttribute(
						"IsPseudoColumn"), "true");
				if (!isPseudo) {
					trimmed.add(col);
				}
			}
			if (trimmed.size() < this.columns.length) {
				this.columns = trimmed.toArray(new Column[trimmed.size()]);
			}
		}

		@Override
		public void setListener(CursorListener listener) {
		}

		@Override
		public boolean isExhausted() throws Exception {
			return false;
		}

		@Override
		public boolean isOpen() throws Exception {
			return false;
		}

		@Override
		public boolean isRowAvailable(int mode) throws Exception {
			return false;
		}

		@Override
		public void close() throws Exception {
		}

		@Override
		public Column[] getColumns() throws Exception {
			return columns;
		}

		@Override
		public int getRowCount() throws Exception {
			return 0;
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public Object getValueAt(int columnId, int rowNumber) throws Exception {
			return null;
		}

		@Override
		public Object getValue(int columnId) throws Exception {
			return null;
		}
	}
}
