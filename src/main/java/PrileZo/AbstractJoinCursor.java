package PrileZo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Base class for join cursors. Subclasses provide access to the underlying data
 * cursor; this class implements the join types, outer-join bookkeeping, row
 * filtering, grouping, projections and adaptive block fetching of the joined
 * side.
 */
public abstract class AbstractJoinCursor<T> implements Cursor {
	private int rowIndex = 0;
	private int blockIndex = 0;
	private T cursor = null;
	private TableInfo source = null;
	private JoinType joinType;
	private FilterOperator joinCondition;
	private HashSet<Integer> seenLeftKeys;
	private HashSet<Integer> seenRightKeys;
	private Hashtable<Integer, Row> unmatchedLeft;
	private int batchSize = 100;
	private int limitRows;
	private boolean limited = false;
	private boolean ready;
	private boolean rewinding;
	private boolean hasNumbered = false;
	private boolean exhausted = false;
	private boolean noMoreRows;
	private CursorStore cursorStore;
	private Column[] columns;
	private Column[] sourceColumns;
	private List<FilterOperator> leftOperators;
	private FilterOperator leftFilter;
	private List<FilterOperator> leftPreFilters = new ArrayList<>();
	private FilterOperator rightFilter;
	private List<FilterOperator> rightPreFilters = new ArrayList<>();
	private List<ProjectionOperator> projections;
	private List<List<FilterOperator>> projectionInputs = new ArrayList<>();
	private int leftKeyCount = -1;
	private int leftWidth; // number of columns in a left row
	private int rightWidth; // number of columns in a right row
	private List<Row> rows = new ArrayList<>(); // rows ready to be emitted
	private Cursor outer; // the outer join cursor
	private ObjectRegistry rowBuffer;
	private SimpleMap<RowKey, Row> grouped;
	private Column[] columnCache;
	private RowCursor pendingCursor;
	private boolean outerPending = false;
	private boolean needsReread = false;
	private int remaining = Integer.MAX_VALUE; // rows left before limit
	private int maxRows = -1;
	private int skipRows = -1;
	private ProgressTracker logger;
	private BlockSizer blockSizer;
	private TimingStats stats;
	private SourceContext context;
	private static int instanceCount = 0;

	protected AbstractJoinCursor(TableInfo source, JoinType joinType, ProgressTracker logger) {
		this.source = source;
		this.joinType = joinType;
		// The block sizer exists only for joining cursors, which are the only ones that reach
		// fillBuffer.
		if (isJoining())
			blockSizer = new BlockSizer();
		stats = new TimingStats(source);
		this.logger = logger;
	}

	/**
	 * Indicates whether the current join was finished
	 *
	 * @return true when the join cursor has emitted all output rows.
	 */
	protected boolean isFinished() {
		return remaining == 0;
	}

	/**
	 * Reduces the number of outstanding rows, unless the row is counted by the
	 * row buffer, the grouped cache or the projections.
	 *
	 * @param fromBuffer - if set, row came from the original rowBuffer
	 * @param fromGroup  - if set, the result has gone through the grouped cache
	 */
	private void decrementLimit(boolean fromBuffer, boolean fromGroup) {
		// Each row is counted once. Buffered or grouped rows are counted when emitted, not on
		// arrival, and rows of projections once the projections have seen them all. remaining
		// never drops below 0.
		if (rowBuffer != null && fromBuffer == true)
			return;
		if ((grouped != null || projections != null) && fromGroup == true)
			return;
		if (remaining > 0)
			--remaining;
	}

	/**
	 * Returns the buffered rows in storage order once the buffer holds as many
	 * keys as the window's rows to skip and return; the buffer is cleared and the
	 * cursor finished.
	 *
	 * @return the numbered rows or null
	 */
	private List<Row> collectOrdered() {
		if (!ready)
			return null;
		// Rows are returned only when the buffer key count equals remaining exactly. The rows are
		// numbered from 1 and remaining is set to 0, so isFinished becomes true.
		if (rowBuffer.keys().size() != remaining)
			return null;
		List list = new ArrayList<>();
		int index = 0;
		for (BufferedRow cursor : rowBuffer.values()) {
			cursor.setRowNumber(++index);
			list.add(cursor);
		}
		rowBuffer.clear();
		remaining = 0;
		return list;
	}

	/**
	 * Tells whether the row limit has been reached.
	 */
	private boolean isFull() {
		// When limited is set, the threshold is Integer.MAX_VALUE and the row list is never full.
		// Otherwise it is limitRows, which setWindow requires to be at least 10.
		return getRows().size() >= (limited ? Integer.MAX_VALUE : limitRows);
	}

	/**
	 * Combines the left row with the right rows that follow in this cursor and
	 * keeps those accepted by the join condition.
	 *
	 * @param left a row from the left side
	 * @param right the first right row
	 * @return the joined rows
	 */
	private List<Row> joinRows(Row left, Row right) throws Exception {
		Assert.check(joinType == JoinType.NONE || left != null);
		if (joinType == JoinType.NONE) {
			if (right == null)
				return null;
			List list = new ArrayList();
			list.add(right);
			return list;
		}

		List rows = new ArrayList<>();
		// All right rows left in this cursor are consumed for one left row, so the caller must
		// reposition the cursor before the next left row.
		for (; right != null; right = nextRow()) {
			logger.checkpoint();
			Row merged = combineRows(left, right);
			boolean include = (joinCondition == null || joinCondition.evaluate(merged).equals(MatchResult.TRUE));
			if (include) {
				rows.add(merged);
				trackMatch(left, right);

			}
		}
		// A left row with no match in this block is remembered for the outer join. trackMatch
		// removes it again if a later block matches it.
		if (rows.size() == 0)
			trackUnmatched(left);
		// Anti joins still track matches above, but emit nothing here. Their rows come out of
		// collectLeftUnmatched.
		if (joinType == JoinType.LEFT_ANTI)
			rows.clear();
		return rows;
	}

	/**
	 * Combines left and right rows into a single row. If either row is null, the
	 * other row is copied and filled with empty values.
	 *
	 * @param left - left row
	 * @param right - right row
	 * @return the combined row
	 * @throws Exception
	 */
	private Row combineRows(Row left, Row right) throws Exception {
		Row row;
		// The padding width is this cursor's column count for a missing right row and rightWidth
		// for a missing left row. Inputs are copied first, so the caller's rows are not changed.
		if (right == null) {
			row = left.copy();
			for (int i = 0; i < leftWidth; ++i)
				row.append(Sentinel.EMPTY);
		} else if (left == null) {
			row = right.copy();
			for (int i = 0; i < rightWidth; ++i)
				row.prepend(Sentinel.EMPTY);
		} else {
			row = left.copy();
			row.appendAll(right);
		}
		return row;
	}

	/**
	 * Positions the pending cursor on the row, or reopens and rewinds the data
	 * cursor.
	 *
	 * @param result
	 *            the row to position on
	 * @throws Exception
	 */
	private void processRow(Row result) throws Exception {
		try {
			boolean has = pendingCursor != null;
			stats.recordOpenClose(has);
			// A buffered block is searched by seek instead of reopening the data cursor; stats
			// counts this as a close.
			if (has) {
				pendingCursor.seek(result);
				return;
			}
			// The data cursor is reopened with the outer join filter only when canAdvance allows
			// it. Either way it is rewound and slot numbering restarts at 1.
			if (canAdvance()) {
				pushJoinFilter();
				reopen(false, result);
			}
			rewindCursor(cursor);
			rowIndex = 0;
			return;
		} catch (Exception cause) {
			throw cause;
		}
	}

	/**
	 * Returns the current row and advances the cursor.
	 *
	 * @return Row instance or null.
	 */
	private Row nextRow() throws Exception {
		Row row;
		try {
			if (pendingCursor != null)
				return pendingCursor.next();
			noMoreRows = false;
			row = fetchFrom(cursor, new RowSlot(++rowIndex));
			stats.recordRow(row);
			return row;
		} catch (Exception cause) {
			throw cause;
		}
	}

	private boolean isSeekable() {
		return cursor instanceof PagedCursor && ((PagedCursor) cursor).isSeekable();
	}

	private boolean canAdvance() throws Exception {
		// reopen sets noMoreRows for a cursor opened outside update mode, so such a cursor is only
		// rewound, never reopened with a pushed filter.
		if (noMoreRows)
			return false;
		if (!supportsFetch())
			return false;
		if (!isSeekable())
			return true;
		return !((PagedCursor) cursor).isAtEnd();
	}

	private int batchSize() throws Exception {
		if (isSeekable()) {
			int size = ((PagedCursor) cursor).getPageSize();
			if (size > 0)
				return size;
		}
		return 1;
	}

	/**
	 * Moves a seekable cursor to the indicated position.
	 *
	 * @param offset
	 * @throws Exception
	 */
	private void setPosition(int offset) throws Exception {
		if (isSeekable())
			((PagedCursor) cursor).setPosition(offset);
	}

	/**
	 * Returns the cursor position in rows, or -1 if the cursor is not seekable.
	 */
	private int getPosition() throws Exception {
		try {
			if (!isSeekable())
				return -1;
			return countCursor(cursor);
		} catch (Exception cause) {
			throw cause;
		}
	}

	/**
	 * Returns the cursor metered position in rows, or -1 if the cursor is not
	 * seekable.
	 */
	private int getLimitPosition() throws Exception {
		try {
			if (!isSeekable())
				return -1;
			return positionOf(cursor);
		} catch (Exception cause) {
			throw cause;
		}
	}

	/**
	 * Combines the specified left row with the right values that follow in this
	 * cursor and passes the result through the outer cursor.
	 *
	 * @param left - left row or null
	 * @param update - indicates whether we need to position the cursor first
	 * @return joined rows or null if none.
	 * @throws Exception
	 */
	private List<Row> fetchRows(Row left, boolean update) throws Exception {
		if (update)
			processRow(left);
		List<Row> result = joinRows(left, nextRow());
		if (result == null || result.size() == 0)
			return result;
		List<Row> list = new ArrayList<>();
		// The result goes into a new list, so getRows() never holds the outer cursor's list. Join
		// types other than NONE always return a list here, never null.
		list.addAll(outer == null ? result : outer.processInput(result));
		return list;
	}

	/**
	 * Applies all filter operators to the specified rows and returns the subset of
	 * rows that match the filter conditions.
	 *
	 * @param rows - rows to emit
	 * @param force - force all rows through
	 * @return subset of rows that satisfy filter conditions, or the ordered buffer
	 *         rows once the buffer is complete
	 * @throws Exception
	 */
	private List<Row> applyFilters(List<Row> rows, boolean force) throws Exception {
		if (leftOperators.size() == 0)
			return rows;

		List list = new ArrayList();
		for (Row row : rows) {
			if (isFinished())
				break;
			IndexKey key = null;
			boolean match = true;
			// Only operators from leftKeyCount upward are evaluated here, from the last one down;
			// key operators below leftKeyCount run later in evaluateJoin. Evaluation stops at the
			// first rejecting condition. Because the walk runs downward, the lowest key or order
			// filter supplies the key.
			for (int i = leftOperators.size() - 1; i >= leftKeyCount && match; --i) {
				FilterOperator filter = leftOperators.get(i);
				if (filter.isJoinFilter())
					continue;
				EvalResult result = filter.evaluate(row);
				if (!(filter.isKeyFilter() || filter.isOrderFilter())) {
					Assert.check(MatchResult.class.isAssignableFrom(result.getClass()));
					// With force set, condition results are ignored and every row passes.
					match = (force || result.equals(MatchResult.TRUE));
				}
				else {
					key = (IndexKey)result;
					filter.bindRegistry(rowBuffer);
				}
			}
			if (!match)
				continue;

			MatchResult matchType;
			do {
				RowSlot slot = null;
				List pairs = null;
				boolean created = false;
				if (rowBuffer != null) {
					// Without a key, the row is registered under a null key; with a key, one slot
					// is registered per candidate key. A key that yields no candidates drops the
					// row.
					if (key == null) {
						KeyedRowSlot keyedSlot = new KeyedRowSlot(row.getId(), true, key);
						rowBuffer.register(key, keyedSlot);
						slot = keyedSlot;
					} else {
						// one buffered slot per candidate key
						for (IndexKey candidate = key.nextKey(true); candidate != null; candidate = key.nextKey(false)) {
							if (pairs == null)
								pairs = new ArrayList();
							KeyedRowSlot keyedSlot = new KeyedRowSlot(row.getId(), true, candidate);
							rowBuffer.register(candidate, keyedSlot);
							pairs.add(new Object[]{candidate, keyedSlot});
							slot = keyedSlot;
						}
					}
					if (slot == null)
						break;
				} else {
					// Without a row buffer, rows are numbered from the block counter and emitted
					// directly; with a buffer, only emitMatches emits them.
					RowSlot rowSlot = projections == null ? new RowSlot(row.getId())
							: new KeyedRowSlot(row.getId(), true, null);
					rowSlot.setRowNumber(++blockIndex);
					slot = rowSlot;
					created = true;
				}
				boolean emitMatch = false;
				if (key != null && pairs != null) {
					matchType = MatchResult.NONE;
					emitMatch = true;
					for (Object[] each : (List<Object[]>) pairs) {
						MatchResult pairResult;
						do {
							key = (IndexKey)each[0];
							pairResult = evaluateJoin(row, (BufferedRow)each[1], key, force);
							emitMatch = emitMatch && pairResult == MatchResult.STOP;
						} while (pairResult == MatchResult.TRUE);
					}
				} else {
					matchType = evaluateJoin(row, slot, key, force);
					// A STOP result ends this row without adding its slot to the output.
					if (matchType == MatchResult.STOP)
						emitMatch = true;
					else if (created)
						list.add(slot);
				}
				if (emitMatch)
					break;
				// Rows held by the row buffer or the grouped cache, or bound for the projections, are
				// not counted here; they are counted when emitted.
				decrementLimit(true, true);
				// Once the buffer holds the window's keys in ordered mode, the whole buffer is
				// returned at once and the remaining input is skipped.
				List ordered = collectOrdered();
				if (ordered != null)
					return ordered;
			} while (matchType == MatchResult.TRUE);
		}
		return list;
	}

	/**
	 * Evaluates the key operators and, unless they stop the row, the right
	 * pre-filters, left pre-filters and projection inputs into the destination
	 * row.
	 *
	 * @param srcRow - row the operators are evaluated on
	 * @param destRow - row that receives the results
	 * @throws Exception
	 */
	private MatchResult evaluateJoin(Row srcRow, Row destRow, IndexKey key, boolean force) throws Exception {
		// Output columns are laid out in a fixed order: key operators from 0, then right
		// pre-filters, then left pre-filters, then each projection's inputs. prepareFilters
		// assigns offsets in the same order. For example, 3 key operators, 2 right pre-filters and
		// 1 left pre-filter put the first projection input at position 6.
		MatchResult result = evaluateList(srcRow, destRow, leftOperators, leftKeyCount, 0, rowBuffer, key, force);
		if (result == MatchResult.STOP)
			; // do nothing
		else {
			evaluateList(srcRow, destRow, rightPreFilters, rightPreFilters.size(), leftKeyCount, rowBuffer, key, force);
			evaluateList(srcRow, destRow, leftPreFilters, leftPreFilters.size(), leftKeyCount + rightPreFilters.size(), rowBuffer, key, force);
			int offset = leftKeyCount + rightPreFilters.size() + leftPreFilters.size();
			for (List<FilterOperator> filters : projectionInputs) {
				evaluateList(srcRow, destRow, filters, filters.size(), offset, rowBuffer, key, force);
				offset += filters.size();
			}
		}
		return result;
	}

	/**
	 * Evaluates a list of operators and appends each result to the destination
	 * row.
	 *
	 * @param srcRow - row the operators are evaluated on
	 * @param destRow - row that receives the results
	 * @param filters - a list of filters
	 * @param count - number of filters to invoke
	 * @param start - starting position in the row
	 * @param rowBuffer - rows registry
	 * @param force - the force flag
	 * @return STOP or TRUE as set by the last condition operator, else NONE
	 */
	private MatchResult evaluateList(Row srcRow, Row destRow, List<FilterOperator> filters, int count, int start, ObjectRegistry rowBuffer, IndexKey key, boolean force) throws Exception {
		MatchResult matchType = MatchResult.NONE;
		for (int i = 0; i < count; ++i) {
			FilterOperator filter = filters.get(i);
			if (filter.isValueSource()) {
				((ValueSource)filter).setValue(rowBuffer.lookup(key), i + start, force);
			}
			EvalResult eval;
			if (filter instanceof ProjectionOperator)
				eval = ((ProjectionOperator)filter).project(srcRow, destRow, i + start);
			else
				eval = filter.evaluate(srcRow);
			if (filter instanceof ConditionOperator)
				matchType = (eval instanceof TrueResult) ? MatchResult.STOP : MatchResult.TRUE;
			destRow.append(eval);
		}
		return matchType;
	}

	/**
	 * Stores the result window parameters and forwards the fetch parameters to
	 * the outer cursor.
	 *
	 * @param maxRows
	 *            maximum number of rows to return, -1 for all (the caller passes LIMIT)
	 * @param skipRows
	 *            rows to skip before them (the caller passes OFFSET)
	 */
	@Override
	public void setWindow(int maxRows, int skipRows, int fetchFactor, int concurrencyLimit) {
		// The outer cursor gets no offset or limit, so the result window applies only at this
		// cursor.
		this.maxRows = maxRows;
		this.skipRows = skipRows;
		this.limitRows = fetchFactor;
		this.batchSize = concurrencyLimit;
		Assert.check(limitRows >= 10);
		if (outer != null)
			outer.setWindow(-1, -1, fetchFactor, concurrencyLimit);
	}

	/**
	 * Processes a list of rows and returns the joined/filtered result.
	 *
	 * @param rows is ignored when this cursor drives the rows
	 */
	@Override
	public List<Row> processInput(List<Row> rows) throws Exception {
		getRows().clear();
		if (rewinding)
			blockIndex = 0;
		if (isFinished())
			return getRows();
		if (joinType == JoinType.NONE) {
			boolean rewind = rewinding;
			// When the outer cursor is rewindable, it is asked for its next block before scanning,
			// unless the previous pass stopped early.
			if (outerPending && !exhausted)
				rewind = hasMore(rewinding);
			scan:
			while (true) {
				exhausted = false;
				while (true) {
					List rightRows = fetchRows(null, rewind);
					while (rightRows != null) {
						logger.checkpoint();
						getRows().addAll(applyFilters(rightRows, false));
						// exhausted marks a pass cut short by the limit or a full row list. The
						// next fetch then continues instead of rewinding, and emitMatches does not
						// force empty groups.
						if (isFinished() || (!isJoining() && isFull())) {
							exhausted = true;
							break;
						}
						rightRows = fetchRows(null, false);
					}
					rewind = !exhausted;
					// read the next block of the outer cursors while there is room
					if (outerPending && !isFull() && !isFinished() && hasMore(false))
						continue;
					// Once every block was scanned, the outer-join rows without a match go through the
					// filters too, so ordering and grouping see them with the rest.
					if (!exhausted)
						getRows().addAll(applyFilters(collectAll(), false));
					// Projections run before grouping, and grouping runs on the projected rows. If
					// nothing is emitted and the cursor is not finished, the scan starts another
					// pass.
					if (emitMatches(!exhausted)) {
						applyProjections();
						emitGrouped();
						break scan;
					}
					break;
				}
			}
		} else {
			for (Row leftRow : rows)
				getRows().addAll(fetchRows(leftRow, true));
		}
		return getRows();
	}

	/**
	 * Returns the outer-join rows without a match, passed through the outer
	 * cursor.
	 *
	 * @throws Exception
	 */
	@Override
	public List<Row> collectAll() throws Exception {
		List result = new ArrayList<>();
		// Left rows without a match come first, then right rows without a match. Both collectors
		// clear their tracking, so a second call adds nothing from this cursor.
		result.addAll(collectLeftUnmatched());
		result.addAll(collectRightUnmatched());
		if (outer != null) {
			List outerResults = new ArrayList();
			if (result.size() > 0) {
				// For a joining chain, the outer cursor is rewound, and the rows are run through
				// each of its blocks before its own unmatched rows are added.
				boolean rewind = isJoining() && outer.hasMore(true);
				do {
					outerResults.addAll(outer.processInput(result));
				} while (rewind && outer.hasMore(false));
			}
			outerResults.addAll(outer.collectAll());
			result = outerResults;
		}
		return result;
	}

	/**
	 * Appends null values for this cursor's columns to the row and passes it on
	 * to the outer cursor.
	 *
	 * @throws Exception
	 */
	@Override
	public Row extendRow(Row from) throws Exception {
		// leftWidth is this cursor's column count, set in open from the built columns.
		for (int i = 0; i < leftWidth; ++i)
			from.append(new NullValue(null));
		return outer == null ? from : outer.extendRow(from);
	}

	private void prepareFilters() throws Exception {
		int valueSourceCount = 0;
		int keyFilterCount = 0;
		int buildCount = 0;
		int orderCount = 0;
		int filterCount = 0;
		FilterOperator constraint = null; // the condition filter operator
		for (FilterOperator filter : leftOperators) {
			filter.prepare(context.getQuery());
			if (filter.isValueSource()) {
				++valueSourceCount;
				hasNumbered = hasNumbered || (((ValueSource) filter).isNumbered());
			}
			if (filter.isKeyFilter()) {
				++keyFilterCount;
				if (filter.isBuildFilter())
					++buildCount;
				else
					constraint = filter;
			}
			if (filter.isOrderFilter())
				++orderCount;
			if (filter.isPostFilter())
				++filterCount;
		}
		// Offsets continue from leftKeyCount in the same order evaluateJoin writes them.
		int offset = leftKeyCount;
		if (rightFilter != null) {
			grouped = new SortedSimpleMap<>(context.getQuery());
			for (FilterOperator filter : rightPreFilters) {
				filter.setOffset(offset++);
			}
			rightFilter.prepare(context.getQuery());
		}
		if (leftFilter != null) {
			for (FilterOperator filter : leftPreFilters) {
				filter.setOffset(offset++);
				if (filter.isValueSource())
					++valueSourceCount;
			}
			leftFilter.prepare(context.getQuery());
		}
		if (projections != null) {
			for (int i = 0; i < projections.size(); ++i) {
				ProjectionOperator projection = projections.get(i);
				List<FilterOperator> clause = projectionInputs.get(i);
				for (FilterOperator filter : clause)
					filter.setOffset(offset++);
				projection.setInputs(clause);
				filterCount++;
			}
		}

		boolean ignored = (valueSourceCount == 0 && keyFilterCount == 0 && leftFilter != null);
		if (valueSourceCount > 0 || keyFilterCount > 0 || orderCount > 0 || ignored) {
			// Ordered mode requires a single kind of work: key filters only, with no value
			// sources, order filters, post filters, projections, left or right filter, and a key
			// filter independent of the key operators. The outer chain must also preserve order.
			boolean ready = (offset >= 0 && keyFilterCount > 0 && valueSourceCount == 0 && orderCount == 0
					&& rightFilter == null && filterCount == 0 && hasKeyConstraint(constraint) && leftFilter == null);
			if (ready) {
				this.ready = (outer == null ? true : outer.preservesOrder());
			}

			// A build filter turns the limit check off. Combining a build filter with ordering is
			// rejected.
			limited = (buildCount == 0);
			if (!limited && orderCount > 0)
				throw new Exception("ORDER BY cannot be used in this expression.");
			rowBuffer = new RowRegistry(context.getQuery());
		}
		if (filterCount > 0)
			limited = true;
		// needsReread implies the row buffer exists, since both follow from the same counts.
		needsReread = (valueSourceCount > 0 && keyFilterCount == 0) || ignored;
	}

	/**
	 * Creates the key sets used to find the rows without a match for outer and
	 * anti joins.
	 */
	private void initJoinTracking() {
		if (joinType == JoinType.RIGHT || joinType == JoinType.FULL)
			seenRightKeys = new HashSet<Integer>();
		if (joinType == JoinType.LEFT || joinType == JoinType.FULL || joinType == JoinType.LEFT_ANTI) {
			unmatchedLeft = new Hashtable<Integer, Row>();
			seenLeftKeys = new HashSet<Integer>();
		}
	}

	/**
	 * Numbers the row and adds it to the output rows.
	 *
	 * @param row
	 * @param index
	 * @param grouped - passed to decrementLimit as fromGroup
	 */
	private void addRow(Row row, int index, boolean grouped) {
		row.setRowNumber(index);
		getRows().add(row);
		decrementLimit(false, grouped);
	}

	/**
	 * Emits matching rows from the row buffer. If force is set, rows of empty
	 * groups are emitted too.
	 *
	 * @param force
	 *            the flush all mode
	 * @return true if rows emitted or the cursor is finished
	 */
	private boolean emitMatches(boolean force) throws Exception {
		if (rowBuffer == null || rowBuffer.isEmpty()) {
			// With an empty buffer and no reread pending, there is nothing to emit and the cursor
			// counts as done. A reread pushes one empty, outer-extended row through the filters
			// with force set.
			if (!needsReread)
				return true;
			Row slot = extendRow(new RowSlot(0));
			List list = new ArrayList();
			list.add(slot);
			applyFilters(list, true);
		}
		needsReread = false;
		getRows().clear();
		List output = new ArrayList();
		int valueCount = 0;
		try {
			// Fast path: with no numbered value sources and no left or right filter, every
			// non-empty group, or every group when forced, is emitted as is.
			if (!hasNumbered && leftFilter == null && rightFilter == null) {
				for (BufferedRow cursor : rowBuffer.values()) {
					if (!cursor.isEmpty() || force) {
						// Reaching the limit sets force, so the commit below receives null instead
						// of the emitted rows.
						if (isFinished()) {
							force = true;
							return true;
						}
						output.add(cursor.currentRow());
						addRow(cursor, ++valueCount, true);
					}
				}
				return force || getRows().size() > 0;
			}
			for (BufferedRow cursor : rowBuffer.values()) {
				if (!cursor.isEmpty() || force) {

					if (isFinished()) {
						force = true;
						return true;
					}
					output.add(cursor.currentRow());
					// Buffered value sources among the key operators are evaluated before the left
					// filter sees the row.
					for (int i = 0; i < leftKeyCount; ++i) {
						FilterOperator filter = leftOperators.get(i);
						if (filter.isValueSource())
							filter.evaluateBuffered(cursor);
					}
					if (leftFilter == null) {
						addRow(cursor, ++valueCount, true);
					} else {
						EvalResult result = leftFilter.evaluateBuffered(cursor);
						if (result.equals(MatchResult.TRUE))
							addRow(cursor, ++valueCount, true);
					}
				}
			}
			return force || getRows().size() > 0;
		} finally {
			rowBuffer.commit(!force ? output : null);
		}
	}

	/**
	 * Applies the projection operators to the output rows.
	 *
	 * @throws Exception on error
	 */
	private void applyProjections() throws Exception {
		if (projections == null)
			return;
		List list = null;
		for (ProjectionOperator projection : projections) {
			// Each projection consumes the output of the one before; getRows() is replaced only if
			// the final list differs.
			if (list == null)
				list = getRows();
			for (Row row : (List<Row>) list)
				projection.accumulate(row, list.size());
			list = projection.finish(context.getQuery());
		}
		if (list != null && getRows() != list) {
			getRows().clear();
			getRows().addAll(list);
		}
		// Without a right filter, which counts them when grouping, the rows are counted here.
		if (rightFilter == null) {
			while (getRows().size() > remaining)
				getRows().remove(getRows().size() - 1);
			remaining -= getRows().size();
		}
	}

	/**
	 * Groups the output rows by the key of the right filter, dropping the columns
	 * of the right pre-filters.
	 *
	 * @throws Exception on error
	 */
	private void emitGrouped() throws Exception {
		if (rightFilter == null)
			return;
		try {
			for (Row row : getRows()) {
				JoinKey key = (JoinKey)rightFilter.evaluateBuffered(row);
				int numRemove = rightPreFilters.size();
				// The rightPreFilters.size() values that follow the key operators' values are
				// removed before the row is stored under its key.
				for (int i = leftKeyCount + numRemove - 1; i >= 0 && numRemove > 0; --i, --numRemove)
					row.remove(i);
				grouped.put(key, row);
			}
			getRows().clear();
			int index = 0;
			for (Row row : grouped.values()) {
				if (isFinished())
					return;
				addRow(row, ++index, false);
			}
		} finally {
			// The grouped cache is cleared even when the limit ends the emission early.
			grouped.clear();
		}
	}

	/**
	 * Records the keys of a matched left and right row.
	 *
	 * @param leftRow  - left row part
	 * @param rightRow - incoming right row
	 */
	private void trackMatch(Row leftRow, Row rightRow) {
		if (seenRightKeys != null) {
			int id = rightRow.getId();
			if (!seenRightKeys.contains(id))
				seenRightKeys.add(id);
		}
		if (seenLeftKeys != null) {
			int id = leftRow.getId();
			if (!seenLeftKeys.contains(id))
				seenLeftKeys.add(id);
			// Removing the id here drops a left row that an earlier block recorded as unmatched.
			if (unmatchedLeft != null && unmatchedLeft.containsKey(id))
				unmatchedLeft.remove(id);
		}
	}

	/**
	 * Remembers a left row that has not been matched yet.
	 *
	 * @param from
	 *            the left row
	 */
	private void trackUnmatched(Row from) {
		if (unmatchedLeft == null)
			return;
		int id = from.getId();
		// A left row already matched in any block is never recorded as unmatched.
		if (seenLeftKeys.contains(id))
			return;
		unmatchedLeft.put(id, from);
	}

	/**
	 * Rereads the right side and returns the rows that were never matched,
	 * extended with empty left values.
	 *
	 * @throws Exception
	 */
	private List<Row> collectRightUnmatched() throws Exception {
		List list = new ArrayList();
		if (seenRightKeys == null)
			return list;
		RowCursor saved = pendingCursor;
		// The pending block is bypassed, so the whole right side is reread from the data cursor;
		// the block is restored afterwards.
		pendingCursor = null;
		try {
			processRow(null);
			if (saved != null) {
				setPosition(1);
				getPosition();
			}
			while (true) {
				Row row = nextRow();
				while (row != null) {
					if (!seenRightKeys.contains(row.getId())) {
						list.add(combineRows(null, row));
					}
					row = nextRow();
				}
				// A cursor that was read in blocks keeps reading pages while its limit position
				// reports more rows.
				if (saved != null && getLimitPosition() > 0) {
					continue;
				}
				break;
			}
		} finally {
			pendingCursor = saved;
		}
		// Clearing the key set makes the next call return an empty list.
		seenRightKeys = null;
		return list;
	}

	/**
	 * Returns the left rows without a match on the right side, extended with
	 * empty right values.
	 */
	private List<Row> collectLeftUnmatched() throws Exception {
		List list = new ArrayList();
		if (unmatchedLeft == null)
			return list;
		for (Row left : unmatchedLeft.values())
			list.add(combineRows(left, null));
		unmatchedLeft = null;
		seenLeftKeys = null;
		return list;
	}

	/**
	 * Returns the cursor rows list.
	 */
	@Override
	public List<Row> getRows() {
		return rows;
	}

	@Override
	public Cursor asCursor() {
		return this;
	}

	/**
	 * Opens the data cursor, binds the columns and prepares the operators of the
	 * context.
	 */
	@Override
	public void open(SourceContext context, int rightWidth, Column[] outputColumns) throws Exception {
		Assert.check(rightWidth >= 0);
		this.context = context;
		this.sourceColumns = outputColumns;
		this.rightWidth = rightWidth;
		this.context.setRange(maxRows, skipRows);
		// The data cursor must be open before the columns are built; leftWidth comes from those
		// columns.
		reopen(true, null);
		Assert.check(cursor != null);
		columns = buildColumns();
		leftWidth = columns.length;
		bindSchema();

		if (outer != null) {
			// The outer cursor sees the incoming columns first, then this cursor's, giving a width
			// of rightWidth plus leftWidth.
			int sourceCount = sourceColumns == null ? 0 : sourceColumns.length;
			int columnCount = columns.length;
			Column[] array = new Column[sourceCount + columnCount];
			for (int i = 0; i < sourceCount; ++i)
				array[i] = sourceColumns[i];
			for (int i = 0; i < columnCount; ++i)
				array[sourceCount + i] = columns[i];
			outer.open(context, rightWidth + leftWidth, array);
		}

		if (joinType == JoinType.NONE) {
			leftOperators = context.getOperators();
			leftKeyCount = context.getKeyCount();
			// The first filter of each list is the main filter; the remaining ones become
			// pre-filters. Projection clauses that do not start with a ProjectionOperator are
			// skipped.
			leftFilter = splitFirst(context.getFilters(), leftPreFilters);
			rightFilter = splitFirst(context.getOrdering(), rightPreFilters);
			for (List<FilterOperator> clause : context.getProjections()) {
				List<FilterOperator> inputs = new ArrayList<>();
				FilterOperator pipeline = splitFirst(clause, inputs);
				if (!(pipeline instanceof ProjectionOperator))
					continue;
				if (projections == null)
					projections = new ArrayList<>();
				projections.add((ProjectionOperator) pipeline);
				projectionInputs.add(inputs);
			}
			attachOperators(leftOperators);
			prepareFilters();
			outerPending = (outer != null && outer.isRewindable());
		} else {
			initJoinTracking();
			cursorStore = context.createStore(source, rightWidth);
		}
		// The first join filter whose table name matches this source becomes the join condition.
		bindJoinKey();
	}

	/**
	 * Returns true if the key filter does not depend on any of the key operators.
	 *
	 * @param filter
	 * @return true if there is a constraint
	 */
	private boolean hasKeyConstraint(FilterOperator filter) {
		if (filter == null || !filter.isKeyFilter()) return false;
		HashSet<ColumnRef> cols = new HashSet<>();
		for (ColumnRef ref : filter.getColumnRefs()) cols.add(ref);
		for (int i = 0; i < leftKeyCount; ++i) {
			FilterOperator operator = leftOperators.get(i);
			FilterOperator dependency = ColumnUtils.findDependency(operator, cols, context.getQuery());
			if (dependency != null) return false; // we have a dependency
		}
		return true;
	}

	/**
	 * Closes any open data cursor and opens a new one.
	 *
	 * @param local - set on the initial open
	 * @param templ - row passed to the new cursor
	 * @throws Exception
	 */
	private void reopen(boolean local, Row templ) throws Exception {
		if (cursor != null)
			close(false);
		int fetchSize = context.getQuery().getFetchSize();
		boolean join = isJoinable();
		// A joinable cursor with an unaligned fetch size falls back to 16. The initial open with a
		// pushed filter or index lookup uses 2.
		if (join && !Alignment.isAligned(fetchSize)) fetchSize = 16;
		boolean update = local && (hasOuterFilter() || usesIndexLookup());
		if (update) fetchSize = 2;
		T fetch = openCursor(context, source, sourceColumns, templ, fetchSize);
		// noMoreRows is true only for a cursor that opened outside update mode.
		noMoreRows = fetch != null && !update;
		this.cursor = fetch;
	}

	/**
	 * Returns the join condition of the pending rows as SQL.
	 *
	 * @return the condition or null
	 * @throws Exception on error
	 */
	@Override
	public String getJoinFilter() throws Exception {
		if (joinCondition == null)
			return null;
		return pendingCursor == null ? null : pendingCursor.toSqlCondition(
				context.getQuery().getJoinInfo().getMaxGroups(), context.getQuery().getJoinInfo().getKeyFunction(),
				context.getQuery().getSettings().getDialect());
	}

	/**
	 * Return true if this join type is in the list.
	 *
	 * @param matches join types to search for
	 * @return true if the check passes
	 * @throws Exception on error
	 */
	@Override
	public boolean isJoinTypeIn(List<JoinType> matches) throws Exception {
		if (matches == null)
			return false;
		for (JoinType joinType : matches)
			if (this.joinType == joinType)
				return true;
		return false;
	}

	/**
	 * Return true if the outer cursor can provide a join filter for this cursor.
	 *
	 * @return boolean
	 * @throws Exception on error
	 */
	private boolean hasOuterFilter() throws Exception {
		// Filters are pushed down only for an unjoined cursor whose outer cursor has a listed join
		// type, and only when pushdown is enabled.
		if (joinType != JoinType.NONE)
			return false;
		if (outer == null)
			return false;
		JoinInfo joinInfo = context.getQuery().getJoinInfo();
		return (joinInfo.isPushdownEnabled() &&
				outer.isJoinTypeIn(joinInfo.getPushdownJoinTypes()));
	}

	/**
	 * Returns true for an inner join on a table flagged by TableFlags.
	 */
	protected boolean usesIndexLookup() throws Exception {
		if (joinType != JoinType.INNER)
			return false;
		return TableFlags.isLocal(source);
	}

	/**
	 * Adds the join filter of the outer cursor to the context.
	 *
	 * @throws Exception on error
	 */
	private void pushJoinFilter() throws Exception {
		String filter = hasOuterFilter() ? outer.getJoinFilter() : null;
		if (filter == null)
			return;
		if (Log.debugEnabled)
			Log.debug("[*] Built detailed joining filter: " + filter);
		context.addFilter(source, filter);
	}

	/**
	 * Finds the join filter operator for this table and prepares it.
	 *
	 * @throws Exception on error
	 */
	private void bindJoinKey() throws Exception {
		for (FilterOperator filter : context.getOperators()) {
			if (filter.isJoinFilter()) {
				if (StringUtils.compare(filter.getTableName(), source.getName()) == 0) {
					joinCondition = filter;
					joinCondition.prepare(context.getQuery());
					return;
				}
			}
		}
	}

	/**
	 * Splits the filter list into its first filter and the remaining filters.
	 *
	 * @param filters filter list
	 * @param ops receives the remaining filters
	 * @return the first filter or null
	 */
	private FilterOperator splitFirst(List<FilterOperator> filters,
	                                  List<FilterOperator> ops) {
		ops.clear();
		if (filters.size() > 0) {
			// The remainder list is cleared first; an empty filter list returns null with no
			// remainder.
			for (int i = 1; i < filters.size(); ++i)
				ops.add(filters.get(i));
			return filters.get(0);
		}
		return null;
	}

	private boolean isJoinable() {
		return isJoining();
	}

	private Column[] buildColumns() throws Exception {
		return createCursor(cursor, context);
	}

	private void bindSchema() throws Exception {
		registerColumns(source, context, columns);
	}

	/**
	 * Binds this table to the root operator of each operator.
	 *
	 * @param ops operators to bind
	 */
	private void attachOperators(List<FilterOperator> ops) {
		for (FilterOperator filter : ops) {
			FilterOperator parent = filter;
			// Climbs to the root operator; only a root that is a TableBinding is bound.
			for (parent = filter.getParent(); parent != null; parent = filter.getParent()) {
				filter = parent;
			}
			if (filter instanceof TableBinding)
				((TableBinding) filter).bindTable(source);
		}
	}

	/**
	 * Applies the output spec to this cursor and the outer cursor.
	 *
	 * @param spec the hint to use
	 */
	@Override
	public void bindOutputs(OutputSpec spec) {
		applyHint(cursor, spec);
		if (outer != null)
			outer.bindOutputs(spec);
	}

	/**
	 * Sets the outer cursor of the join chain.
	 *
	 * @param outer the outer cursor
	 */
	@Override
	public void setOuter(Cursor outer) {
		this.outer = outer;
		stats.setDelegate(this.outer.getStats());
	}

	/**
	 * Processes input until the subclass reports the fetch as complete, then
	 * drops the first skipRows rows when rewinding.
	 *
	 * @param rewind reset the stream
	 * @return true if the cursor produced rows
	 */
	@Override
	public boolean runFetch(boolean rewind) throws Exception {
		int rowsRemaining = 0;
		if (rewind) {
			// With maxRows 20 and skipRows 10, remaining becomes 30. Without maxRows, remaining
			// stays Integer.MAX_VALUE and the window does not end the fetch.
			remaining = Integer.MAX_VALUE;
			if (maxRows >= 0) {
				remaining = maxRows;
				if (skipRows > 0) {
					remaining += skipRows;
				}
			}
			if (skipRows > 0) {
				rowsRemaining = skipRows;
			}
		}
		List table = null;
		try {
			while (true) {
				// Every pass after the first rewinds, until the subclass reports the fetch
				// complete. A StopException ends the fetch with false.
				rewinding = rewind;
				resetState();
				table = processInput(null);
				if (!isFetchComplete(table)) {
					rewind = true;
					continue;
				}
				break;
			}
			while (rowsRemaining > 0 && table != null && table.size() > 0) {
				for (; rowsRemaining > 0 && table.size() > 0; --rowsRemaining)
					table.remove(0);
				if (table.size() > 0)
					break;
				runFetch(false);
			}
		} catch (StopException eof) {
			return false;
		}
		return (table != null && table.size() > 0);
	}

	@Override
	public boolean isRewindable() {
		return isJoining() && (outer == null || outer.isRewindable());
	}

	@Override
	public boolean preservesOrder() {
		return (joinType == JoinType.INNER && (outer == null || outer.preservesOrder()));
	}

	/**
	 * Returns true if there are more rows to be fetched, filling the buffer of
	 * joining cursors.
	 */
	@Override
	public boolean hasMore(boolean rewind) throws Exception {
		boolean more = false;
		if (outer != null) {
			// When the outer cursor has no more rows and this cursor joins in blocks, the next
			// block is read here. The outer cursor is then rewound so it replays against that
			// block.
			if ((more = outer.hasMore(rewind)) == false) {
				if (!rewind && joinType != JoinType.NONE && isJoining()) {
					return fillBuffer(rewind) && outer.hasMore(true);
				}
				return false;
			}
			// If the outer cursor still has rows and no rewind is asked, this cursor's current
			// block stays in place.
			if (!rewind)
				return true;
		}
		if (!isJoining()) {
			return more;
		} else if (rewind) {
			// A rewinding joining cursor always reports more rows, even when the rewound block is
			// empty.
			return fillBuffer(rewind) || rewind;
		} else
			return fillBuffer(rewind);
	}

	private boolean isJoining() {
		// Local tables never join in blocks, so hasMore and fillBuffer do not use the block sizer
		// for them.
		if (TableFlags.isLocal(source))
			return false;
		return joinType != JoinType.NONE;
	}

	/**
	 * Reads the next block of right rows into the pending cursor.
	 *
	 * @return true if rows were read
	 * @throws Exception
	 */
	private boolean fillBuffer(boolean rewind) throws Exception {
		RowCursor saved = pendingCursor;
		if (saved != null)
			saved.clear();
		else
			saved = new RowCursor(cursorStore, columns, sourceColumns);
		pendingCursor = null;
		int pageSize = batchSize();
		boolean seekable = isSeekable();
		int available;
		if (rewind) {
			processRow(null);
			available = getPosition();
		} else {
			blockSizer.sampleTiming();
			pageSize = blockSizer.nextPageSize();
			setPosition(pageSize);
			available = getLimitPosition();
		}
		int totalPages = pageSize;
		blockSizer.markCycle(totalPages);
		int pagesLeft = pageSize;
		// Each pass raises the block limit by one page worth of rows and reads until tryAdd
		// refuses. A seekable cursor uses the rows available at its position; any other cursor
		// uses the batchSize field set by setWindow, not batchSize(). For example, 50 rows
		// available and a page size of 3 read up to 150 rows into one block.
		while (pagesLeft > 0 && (!seekable || available > 0)) {
			int rows = seekable ? available : batchSize;
			saved.setLimit(saved.count() + rows);
			int prevCount = saved.count();
			while (saved.addRow(nextRow()))
				;
			// A page that yields fewer rows than requested means the data cursor has run out, so
			// no further pages are read.
			if ((saved.count() - prevCount) < rows)
				break; // end of the cursor
			if (--pagesLeft > 0) {
				available = getLimitPosition();
				continue;
			}
			// After a rewind, a block smaller than batchSize gets another full round of pages, and
			// totalPages grows by pageSize each time.
			if (rewind && saved.count() < batchSize) {
				// too few rows after a rewind: read another round of pages
				pagesLeft = pageSize;
				totalPages += pageSize;
				available = getLimitPosition();
			}
		}
		blockSizer.setPageSize(totalPages);
		// The position is reset to 1 after the block is read, and the block becomes the pending
		// cursor only once it is complete.
		setPosition(1);
		int count = saved.count();
		pendingCursor = saved;
		blockSizer.recordRows(count);
		return count > 0;
	}

	@Override
	public JoinStats getStats() {
		return stats;
	}

	@Override
	public void close(boolean recursive) throws Exception {
		releaseCursor(cursor);
		cursor = null;
		if (recursive && outer != null)
			outer.close(recursive);
		if (joinType == JoinType.NONE)
			context.release();
	}

	/**
	 * Returns the number of columns of this cursor.
	 */
	@Override
	public int getColumnCount() {
		return getColumns().length;
	}

	/**
	 * Returns the columns of the key operators, skipping SkipOperator entries.
	 */
	@Override
	public Column[] getColumns() {
		// Columns are built once and cached. Every operand of each key operator gives one column,
		// numbered across all operators; SkipOperator entries give none.
		if (columnCache != null)
			return columnCache;
		List<Column> list = new ArrayList<>();
		int index = 0, col;
		for (int i = 0; i < leftKeyCount; ++i) {
			FilterOperator keyOperator = leftOperators.get(i);
			if (keyOperator instanceof SkipOperator)
				continue;
			col = 0;
			for (FilterOperator operator : keyOperator.getOperands()) {
				Column column = operator.toColumn(index, col);
				Assert.check(column != null);
				list.add(column);
				++col;
				++index;
			}
		}
		columnCache = list.toArray(new Column[index]);
		return columnCache;
	}

	@Override
	public void bindOutputs(OutputSpec spec, boolean unused) {
	}

	/**
	 * Registers the columns with the context, keyed by lower-case name.
	 *
	 * @param columns
	 *            columns to register
	 * @throws Exception
	 */
	protected void registerColumns(TableInfo source, SourceContext context, Column[] columns) throws Exception {
		boolean useSimple = source.getSchemaName() != null;
		boolean useAlias = source.getAliasName() != null;
		Hashtable<String, List<Column>> registry = new Hashtable<>();
		for (Column column : columns) {
			String key;
			// Keys are lower-cased. A later column with the same key replaces the earlier entry.
			if (useSimple)
				key = column.getLabel();
			else if (useAlias)
				key = column.getLabel() + "::" + column.getQualifier();
			else
				key = column.getName();
			List<Column> list = new ArrayList<>();
			list.add(column);
			registry.put(key.toLowerCase(), list);
		}
		context.registerColumns(useSimple, useAlias, ColumnUtils.getQualifier(source), registry, columns, rightWidth);
	}

	protected boolean supportsFetch() { return true; }

	/** This callback does nothing, but allows derived class to reset their fetch state */
	protected void resetState() { }

	/**
	 * Tells whether the fetch is complete (false to fetch again)
	 * @param result is the result set
	 * @return true when complete
	 */
	protected boolean isFetchComplete(List<Row> result) throws Exception {
		return true;
	}


	/* *** CALLBACKS *** */

	protected abstract Column[] createCursor(T dataCursor, SourceContext sourceContext) throws Exception;

	/**
	 * Releases resources associated with the cursor. Called by close().
	 */
	protected abstract void releaseCursor(T dataCursor) throws Exception;

	/**
	 * Opens a data cursor.
	 */
	protected abstract T openCursor(SourceContext context, TableInfo source, Column[] columns, Row template, int fetchSize) throws Exception;


	/**
	 * Reset the cursor to its beginning.
	 */
	protected abstract void rewindCursor(T dataCursor) throws Exception;

	/**
	 * Returns the next row, or null if there is none.
	 */
	protected abstract Row fetchFrom(T dataCursor, Row row) throws Exception;

	protected abstract int countCursor(T dataCursor) throws Exception;

	protected abstract int positionOf(T dataCursor) throws Exception;

	/**
	 * Applies the output specification to the data cursor.
	 *
	 * @param dataCursor the data cursor
	 * @param spec           the output specification
	 */
	protected abstract void applyHint(T dataCursor, OutputSpec spec);

/* *** INNER CLASSES *** */

	/**
	 * Collects observation statistics.
	 */
	class TimingStats implements JoinStats {
		private JoinStats delegate;
		private String tableName;
		private int rowsSeen;
		private long elapsedMillis;
		private int openCount, closeCount;
		private boolean timerStopped;

		public TimingStats(TableInfo source) {
			tableName = source.getDisplayName().toLowerCase();
		}

		public void setDelegate(JoinStats delegate) {
			this.delegate = delegate;
		}

		public void recordOpenClose(boolean isClose) {
			// Until the first open is recorded, each call restarts the timer. The first null row
			// turns the start time into the elapsed time.
			if (openCount == 0)
				elapsedMillis = System.currentTimeMillis();
			if (isClose)
				closeCount++;
			else
				openCount++;
		}

		public void recordRow(Row row) {
			if (row != null)
				rowsSeen++;
			else if (!timerStopped) {
				elapsedMillis = System.currentTimeMillis() - elapsedMillis;
				timerStopped = true;
			}
		}

	} // End class TimingStats

	/**
	 * Adapts the number of pages read per block from the time per row measured
	 * between cycles.
	 */
	class BlockSizer {
		private long[] timestamps = new long[2];
		private float[] rowTimes = new float[2];
		private float[] rowDeltas = new float[2];
		private float acceleration;
		private int step = 2;
		private int pageSize;
		private int rowsProcessed = 0;
		private int rowsDelta = 0;
		private int tableId = ++instanceCount;
		private int cycleCount;

		private BlockSizer() {}

		private float lastRowTime() {
			return rowTimes[1];
		}

		private float lastRowDelta() {
			return rowDeltas[1];
		}

		private float lastAcceleration() {
			return acceleration;
		}

		/**
		 * Marks the start of a fetch cycle.
		 *
		 * @param pageSize current page size
		 */
		public void markCycle(int pageSize) {
			timestamps[1] = System.nanoTime();
			++cycleCount;
			this.pageSize = pageSize;
		}

		/**
		 * Set the page size for the next cycle
		 *
		 * @param pageSize new page size
		 */
		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		/**
		 * Updates the time per row, its change and its acceleration.
		 */
		public void sampleTiming() {
			timestamps[0] = timestamps[1];
			timestamps[1] = System.nanoTime();
			rowTimes[0] = rowTimes[1];
			// Index 1 holds the latest sample and index 0 the previous one. With no rows recorded,
			// the divisor is 1000000 instead of a row count, so it is never zero.
			rowTimes[1] = (float) (timestamps[1] - timestamps[0])
					/ (rowsProcessed == 0 ? 1000000 : rowsProcessed);
			rowDeltas[0] = rowDeltas[1];
			rowDeltas[1] = (rowTimes[1] - rowTimes[0])
					/ (rowsDelta == 0 ? 1000000 : rowsDelta);
			// The sign of the acceleration flips when the row count fell since the last block.
			acceleration = (rowDeltas[1] - rowDeltas[0])
					* (rowsDelta >= 0 ? 1 : -1);
		}

		/**
		 * Updates the row count and its change.
		 *
		 * @param rowCount new value to set
		 */
		public void recordRows(int rowCount) {
			rowsDelta = rowCount - rowsProcessed;
			rowsProcessed = rowCount;
		}

		/**
		 * Computes the next page size.
		 *
		 * @return next page size
		 */
		public int nextPageSize() {
			int pageSize = this.pageSize;
			float deltaRowTime = lastRowDelta();
			float acceleration = lastAcceleration();
			// The page size grows by 4 when the change in time per row is speeding down, and
			// shrinks by 2 when it is speeding up. It stays unchanged when the acceleration is 0.
			// For example, 10 becomes 14 or 8, 3 shrinks to 1, and 2 or less never shrinks.
			if (acceleration < 0 || (acceleration > 0 && deltaRowTime < 0)) {
				pageSize += (step * 2);
			} else if (acceleration > 0 && deltaRowTime > 0) {
				if (pageSize > step)
					pageSize -= step;
			}

			if (Log.joinTraceEnabled)
				System.out.println("Joining:" + String.format("[table:%d; cycle:%d; used:%d Mb; free:%d Mb] "
								+ "time_per_row=%f, treated_rows=%d, new_pages_per_block=%d",
						tableId, cycleCount, (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024),
						Runtime.getRuntime().freeMemory() / (1024 * 1024),
						lastRowTime(), rowsProcessed, pageSize));

			return pageSize;
		}
	}
}
