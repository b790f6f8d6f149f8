/*
 * Collects rows up to a limit and replays them, either as a plain list or, when a non-empty KeyMap
 * is given, bucketed by the hash of each row's key cells inside HashGrouper. Callers add rows with
 * addRow until it returns false, then call seek with a probe row and drain matches with next until
 * it returns null. In grouped mode seek selects the bucket whose hash matches the probe's key, and
 * next walks that bucket's SortedRowGroup. toSqlCondition turns the collected group keys into an
 * "=" or "IN" SQL condition. clear empties both the list and the grouper so the cursor can be
 * refilled.
 */
package PrileZo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class RowCursor extends ArrayList<Row> {
   /**
    * Read position for list mode only; seek resets it to 0 so the list can be replayed from the
    * start.
    */
   private int cursor = 0;
   /**
    * Defaults to 1, so without setLimit the first accepted row already makes addRow return false.
    */
   private int limit = 1;
   private RowGrouper grouper = null;

   /**
    * A grouper is created only for a non-null, non-empty key map; otherwise rows are kept in this
    * list itself.
    */
   public RowCursor(KeyMap keyMap, Column[] columns, Column[] sourceColumns) throws Exception {
      if (keyMap != null && keyMap.size() > 0) {
         this.grouper = new HashGrouper(keyMap, columns, sourceColumns);
      }
   }

   /**
    * Returns null in list mode, and also when the grouper holds more groups than maxGroups (see
    * buildCondition).
    */
   public String toSqlCondition(int maxGroups, String functionName, Session session) throws Exception {
      return this.grouper != null ? ((HashGrouper)this.grouper).buildCondition(new ConditionArgs(maxGroups, functionName, session)) : null;
   }

   /**
    * In grouped mode the grouper picks the bucket matching the row's key; in list mode the row is
    * ignored and only the cursor is rewound.
    */
   public void seek(Row row) throws Exception {
      if (this.grouper != null) {
         this.grouper.seek(row);
      }

      this.cursor = 0;
   }

   public Row next() {
      if (this.grouper != null) {
         return this.grouper.nextRow();
      } else {
         // Returns null once cursor reaches size; e.g. with 2 rows, calls return rows 0 and 1,
         // then null until seek resets cursor.
         return this.cursor + 1 > this.size() ? null : this.get(this.cursor++);
      }
   }

   // Returns whether more rows can be added before the limit is reached
   public boolean addRow(Row row) throws Exception {
      if (row == null) {
         return false;
      } else {
         // In grouped mode the row is stored only in the grouper, so the list stays empty and
         // size() is 0.
         if (this.grouper != null) {
            this.grouper.addRow(row);
            // count() is the total number of rows added, not the number of groups; with limit 3
            // the third row returns false even if every row shares one key.
            return this.grouper.count() < this.limit;
         } else {
            this.add(row);
            return this.size() < this.limit;
         }
      }
   }

   public void setLimit(int limit) {
      // Zero or negative limits are ignored and the previous limit is kept.
      if (limit > 0) {
         this.limit = limit;
      }
   }

   public int count() {
      return this.grouper != null ? this.grouper.count() : this.size();
   }

   @Override
   public void clear() {
      // The grouper is reset first so its groups are emptied together with the list.
      if (this.grouper != null) {
         this.grouper.reset();
      }

      super.clear();
   }

   // Groups rows by the hash code of their key values
   class HashGrouper extends Hashtable<Integer, RowGroup> implements RowGrouper {
      /**
       * Fixed order of the key map's keys; every key built from it (sort, group or condition) uses
       * this same order, so cell i always refers to the same key.
       */
      private List<IndexKey> keyColumns;
      private KeyMap sourceMap;
      private RowGroup currentGroup;
      private int addCount = 0;
      /**
       * Per key-cell kind and flags used to convert cells; null until initKeys fills them, which
       * turns off conversion during initialisation.
       */
      private int[] sourceKinds;
      private int[] sourceFlags;
      private int[] targetKinds;
      private int[] targetFlags;

      public HashGrouper(KeyMap keyMap, Column[] columns, Column[] sourceColumns) throws Exception {
         ArrayList keys = new ArrayList();
         Iterator iterator = keyMap.keySet().iterator();

         while(iterator.hasNext()) {
            IndexKey key = (IndexKey)iterator.next();
            keys.add(key);
         }

         // The keys are copied once into a list so later iterations see a stable order.
         this.keyColumns = keys;
         this.sourceMap = keyMap;
         this.initKeys(columns, sourceColumns);
      }

      /**
       * Evaluates both key shapes on placeholder rows to learn the kind and flags of each key
       * cell. Since the arrays are still null here, neither sortKeyOf nor groupKeyOf converts
       * anything during this step.
       */
      private void initKeys(Column[] columns, Column[] sourceColumns) throws Exception {
         Row sortRow = this.buildKey(sourceColumns);
         Row groupRow = this.buildKey(columns);
         RowGroup sortKey = this.sortKeyOf(sortRow);
         RowGroup groupKey = this.groupKeyOf(groupRow);
         // A key whose KeyGroupList or first group is empty is skipped by sortKeyOf but not by
         // groupKeyOf, and this check rejects such a mismatch.
         Assertions.check(sortKey.size() == groupKey.size());
         int size = sortKey.size();

         this.sourceKinds = new int[size];
         this.sourceFlags = new int[size];
         this.targetKinds = new int[size];
         this.targetFlags = new int[size];

         // The kinds are crossed: cells of the group-key side convert to the sort-key kinds
         // (targetKinds) and cells of the sort-key side to the group-key kinds (sourceKinds), so
         // probe keys and stored keys end up with the same cell types before hashing.
         for(int i = 0; i < size; ++i) {
            Cell cell = sortKey.cellAt(i);
            this.targetKinds[i] = cell.getKind();
            this.targetFlags[i] = cell.getFlags();
            cell = groupKey.cellAt(i);
            this.sourceKinds[i] = cell.getKind();
            this.sourceFlags[i] = cell.getFlags();
         }

      }

      /**
       * Builds a row holding one empty cell per column, typed by the column's data type, so ranges
       * can be evaluated without real data.
       */
      private Row buildKey(Column[] columns) {
         Row row = new BaseRow(0);

         for(int i = 0; i < columns.length; ++i) {
            Column column = columns[i];
            row.addCell(KeyUtil.createCell(column.getDataType(), this.sourceMap.getContext()));
         }

         return row;
      }

      /**
       * Builds the lookup key for a probe row from the first entry of the first group of each
       * key's target range. A constant range needs no column index; otherwise it must point at a
       * column.
       */
      private RowGroup sortKeyOf(Row row) throws Exception {
         SortedRowGroup group = new SortedRowGroup(0);
         int index = 0;

         for(Iterator keys = this.keyColumns.iterator(); keys.hasNext(); ) {
            IndexKey key = (IndexKey)keys.next();
            KeyGroupList groups = this.sourceMap.get(key);
            Iterator groupIterator = groups.iterator();
            if (groupIterator.hasNext()) {
               Iterator entries = ((KeyGroup)groupIterator.next()).iterator();
               if (entries.hasNext()) {
                  KeyRange range = ((KeyGroupEntry)entries.next()).getTarget().getRange();
                  Assertions.check(range != null && (range.isConstant() || range.getIndex() >= 0), "Incorrect boundaries");
                  Cell cell = range.evaluate(row);
                  if (this.sourceKinds != null) {
                     cell = KeyUtil.convert(cell, this.sourceKinds[index], this.sourceFlags[index], this.sourceMap.getContext());
                     // index advances only for keys that produced a cell, matching the positions
                     // built by initKeys.
                     ++index;
                  }

                  group.addValue(cell);
               }
            }
         }

         return group;
      }

      /**
       * Builds the bucket key for a stored row directly from each key's own range, which must
       * reference a column.
       */
      private RowGroup groupKeyOf(Row row) throws Exception {
         SortedRowGroup group = new SortedRowGroup(0);
         int index = 0;

         for(Iterator keys = this.keyColumns.iterator(); keys.hasNext(); ) {
            IndexKey key = (IndexKey)keys.next();
            KeyRange range = key.getRange();
            Assertions.check(range != null && range.getIndex() >= 0, "Incorrect keys");
            Cell cell = key.getRange().evaluate(row);
            if (this.targetKinds != null) {
               cell = KeyUtil.convert(cell, this.targetKinds[index], this.targetFlags[index], this.sourceMap.getContext());
               ++index;
            }

            group.addValue(cell);
         }

         return group;
      }

      @Override
      public void addRow(Row row) throws Exception {
         // Rows whose keys give the same hash share one group; the first row's key cells become
         // the group's cells.
         RowGroup group = this.groupKeyOf(row);
         int hashCode = group.hashCode();
         if (!this.containsKey(hashCode)) {
            super.put(hashCode, group);
         } else {
            group = this.get(hashCode);
         }

         group.append(row);
         ++this.addCount;
      }

      @Override
      public void seek(Row row) throws Exception {
         if (this.count() == 0) {
            return;
         }

         RowGroup key = this.sortKeyOf(row);
         int hashCode = key.hashCode();
         if (this.containsKey(hashCode)) {
            this.currentGroup = this.get(hashCode);
            // Rewinding lets the same group be replayed on every seek to it.
            this.currentGroup.rewind();
         } else {
            this.currentGroup = null;
         }

      }

      @Override
      public Row nextRow() {
         return this.currentGroup == null ? null : this.currentGroup.advance();
      }

      @Override
      public void reset() {
         Iterator groups = this.values().iterator();

         while(groups.hasNext()) {
            RowGroup group = (RowGroup)groups.next();
            group.clear();
         }

         this.clear();
         this.addCount = 0;
      }

      @Override
      public int count() {
         return this.addCount;
      }

      // Builds an "=" or "IN" condition over the non-constant keys of all collected groups
      public String buildCondition(ConditionArgs args) throws Exception {
         // A negative limit means no cap; otherwise more groups than the limit yields null and no
         // condition is built.
         if (args.getLimit() >= 0 && this.size() > args.getLimit()) {
            return null;
         }

         ArrayList keyExpressions = new ArrayList();
         int[] kinds = new int[this.keyColumns.size()];
         int index = 0;

         for(Iterator keys = this.keyColumns.iterator(); keys.hasNext(); ) {
            IndexKey key = (IndexKey)keys.next();
            KeyGroupList groups = this.sourceMap.get(key);
            // -1 marks a key that contributes no column to the condition, such as a constant
            // range.
            kinds[index] = -1;
            Iterator groupIterator = groups.iterator();
            if (groupIterator.hasNext()) {
               Iterator entries = ((KeyGroup)groupIterator.next()).iterator();
               if (entries.hasNext()) {
                  KeyRange range = ((KeyGroupEntry)entries.next()).getTarget().getRange();
                  Assertions.check(range != null && (range.isConstant() || range.getIndex() >= 0), "Incorrect boundaries");
                  if (!range.isConstant()) {
                     keyExpressions.add(range.toExpression());
                     kinds[index] = this.targetKinds[index];
                  }
               }
            }

            ++index;
         }

         Expression[] keyArray = (Expression[])keyExpressions.toArray(new Expression[keyExpressions.size()]);
         ArrayList rows = new ArrayList();
         Iterator groupValues = this.values().iterator();

         ArrayList values;
         while(groupValues.hasNext()) {
            RowGroup group = (RowGroup)groupValues.next();
            values = new ArrayList();

            // Position i in a group's key matches position i in kinds, so only cells of
            // non-constant keys become values.
            for(int i = 0; i < group.size(); ++i) {
               if (kinds[i] >= 0) {
                  Cell cell = group.cellAt(i);
                  if (this.targetKinds != null) {
                     cell = KeyUtil.convert(cell, this.targetKinds[i], this.targetFlags[i], this.sourceMap.getContext());
                  }

                  // Each value is formatted as text and emitted as a string literal; convertible
                  // kinds are wrapped in the requested function when one is given.
                  String text = this.sourceMap.getContext().getFormatter(false).format(cell.getValue());
                  Literal literal = new Literal(new Value(DataType.STRING, text));
                  values.add(args.hasFunction() && kinds[i] == KeyUtil.Kind.CONVERTIBLE.code() ? args.applyFunction(literal) : literal);
               }
            }

            rows.add(values);
         }

         ExpressionList[] valueLists = new ExpressionList[rows.size()];

         for(int i = 0; i < rows.size(); ++i) {
            List rowValues = (List)rows.get(i);
            Expression[] items = (Expression[])rowValues.toArray(new Expression[rowValues.size()]);
            valueLists[i] = new ExpressionList(items);
         }

         if (args.hasFunction()) {
            ResultList arguments = new ResultList();

            for(int i = 0; i < keyArray.length; ++i) {
               if (kinds[i] >= 0) {
                  arguments.clear();
                  arguments.add(keyArray[i]);
                  keyArray[i] = new ListExpression(args.getFunction(), arguments);
               }
            }
         }

         Comparison comparison;
         // With one key column and one group the result is key = value; otherwise it is (keys) IN
         // ((values), ...), e.g. two keys and three groups give three value lists of two items
         // each.
         if (keyArray.length == 1 && valueLists.length == 1) {
            comparison = new Comparison(keyArray[0], Operator.EQUAL, valueLists[0]);
         } else {
            ExpressionList valueList = new ExpressionList(valueLists);
            ExpressionList keyList = new ExpressionList(keyArray);
            comparison = new Comparison(keyList, Operator.IN, valueList);
         }

         return "(" + SqlBuilder.getInstance().toSql(comparison) + ")";
      }
   }

   /**
    * A group's key cells are stored as this row's own cells, while the rows that share that key
    * are kept in a separate list.
    */
   class SortedRowGroup extends BaseRow implements RowGroup {
      private List<Row> rows = new ArrayList();
      private int position;

      public SortedRowGroup(int capacity) {
         super(capacity);
      }

      @Override
      public void rewind() {
         // Starts at -1 because advance increments before reading, so the first advance returns
         // row 0.
         this.position = -1;
      }

      @Override
      public Row advance() {
         // After the last row every call keeps returning null.
         ++this.position;
         return this.position < this.rows.size() ? this.rows.get(this.position) : null;
      }

      @Override
      public void append(Row row) {
         this.rows.add(row);
      }

      public void addValue(Cell cell) {
         this.addCell(cell);
      }

      @Override
      public int hashCode() {
         return super.hashCode();
      }
   }
}
