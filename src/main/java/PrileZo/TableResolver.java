/*
 * Maps result columns back to a fixed array of Column objects, grouped per table under a
 * lower-cased key that is built lazily on the first resolve call. resolve finds a row's table
 * group, falling back to a default table or a shared no-table key, then matches within that group
 * by label or by name. The static helpers build Column arrays from column attributes fetched
 * through a session, and turn Column arrays or a ColumnGroup into TableSchema or Schema objects,
 * optionally renaming tables and columns through a TableLookup.
 */
package PrileZo;

import java.util.Hashtable;
import java.util.List;

class TableResolver extends BaseTableResolver {
   /**
    * Built from columns on first use and never rebuilt, so later changes to the columns array are
    * not picked up.
    */
   private Hashtable<String, ColumnGroup> tablesByName;
   private Column[] columns;
   private boolean matchByName;

   public TableResolver(Column[] columns) {
      this.columns = columns;
      this.matchByName = false;
   }

   public void setMatchByName(boolean matchByName) {
      this.matchByName = matchByName;
   }

   @Override
   public Column resolve(TableInfo defaultTable, ResultRow row) throws Exception {
      if (this.tablesByName == null) {
         this.tablesByName = indexByTable(this.columns);
      }

      String tableKey = null;
      TableInfo table = row.getTable();
      // A row without a table, or whose table has no name, uses the default table instead.
      if (table == null || Strings.isNullOrEmpty(table.getName())) {
         table = defaultTable;
      }

      if (table != null) {
         tableKey = table.getName();
         // The alias is used only when the table has no name.
         if (Strings.isNullOrEmpty(tableKey)) {
            tableKey = table.getAlias();
         }
      }

      // Columns without a table reference are grouped under a shared key
      if (Strings.isNullOrEmpty(tableKey)) {
         tableKey = "__no_table_ref_#cdata";
      }

      // Lower-casing matches indexByTable, which stores every key lower-cased.
      String lookupKey = tableKey.toLowerCase();
      ColumnGroup group = null;
      if (this.tablesByName.containsKey(lookupKey)) {
         group = this.tablesByName.get(lookupKey);
      }

      if (group != null) {
         boolean byName = this.matchByName;
         // Rows that are not SchemaColumn instances are always matched by label; SchemaColumn rows
         // are matched by label only when setMatchByName(true) was called.
         if (!byName && !(row instanceof SchemaColumn)) {
            byName = true;
         }

         int index = -1;
         String label = row.getLabel();
         // Even in label mode an empty label falls back to matching by the row's name.
         if (byName && !Strings.isNullOrEmpty(label)) {
            index = group.indexOf(null, label);
         } else {
            index = group.indexOf(row.getName(), null);
         }

         if (index > -1) {
            return (Column)group.getItem(index);
         }
      }

      // Null means no table group was found or the group has no column with that label or name.
      return null;
   }

   public static Column[] buildColumns(Session session, String defaultTable, List<ColumnAttributes> attributes) throws Exception {
      String tableName = null;

      // Take the first table name reported by the column attributes
      for(int i = 0; i < attributes.size() && tableName == null; ++i) {
         tableName = attributes.get(i).getAttribute("TableName");
      }

      if (Strings.isNullOrEmpty(tableName)) {
         tableName = defaultTable;
      }

      ColumnFetcher fetcher = new ColumnFetcher(session, null);
      Column[] fetched = fetcher.fetchColumns(tableName, attributes, false);
      Column[] result = new Column[fetched.length];

      for(int i = 0; i < fetched.length; ++i) {
         Column column = fetched[i];
         // Attributes are read by the same index as the fetched columns, so both lists are
         // expected to be in the same order.
         String baseColumnName = attributes.get(i).getAttribute("BaseColumnName");
         if (baseColumnName == null) {
            baseColumnName = column.getColumnName();
         }

         // The fetched column's table name is passed in both table positions, and the base name
         // falls back to the column name.
         result[i] = ColumnFactory.create(i, column.getTableName(), column.getTableName(), baseColumnName, column.getColumnName(), column);
      }

      return result;
   }

   /**
    * Builds a schema from the given columns, keeping only selected ones when selectedOnly is set.
    * Throws when columns is null or empty; table must be non-null because its name names the
    * schema.
    */
   public static TableSchema buildSchema(Column[] columns, TableInfo table, boolean selectedOnly, TableLookup lookup) throws Exception {
      if (columns != null && columns.length > 0) {
         ResultList schemaColumns = new ResultList();

         for(int i = 0; i < columns.length; ++i) {
            Column column = columns[i];
            if (!selectedOnly || selectedOnly && column.isSelected()) {
               TableInfo columnTable = null;
               ResultRow mapped = null;
               String label = column.getLabel();
               if (lookup != null) {
                  if (!Strings.isNullOrEmpty(column.getTableName())) {
                     // With a lookup, the column's table is replaced by the name the lookup
                     // reports, and a matching lookup column supplies the schema name while the
                     // label is kept.
                     TableInfo found = lookup.findTable(column.getTableName());
                     if (found != null) {
                        columnTable = new TableInfo(found.getName());
                     }
                  }

                  if (!Strings.isNullOrEmpty(label)) {
                     mapped = lookup.findColumn(column.getTableName(), label);
                  }
               }

               if (mapped != null) {
                  SchemaColumn schemaColumn = new SchemaColumn(columnTable, mapped.getName(), label);
                  schemaColumns.add(schemaColumn);
               } else {
                  // Without a lookup match the column keeps its own name and has no label.
                  schemaColumns.add(new SchemaColumn(columnTable, column.getColumnName()));
               }
            }
         }

         String tableName = table.getName();
         return new TableSchema(schemaColumns, null, null, null, null, false, new TableInfo(tableName), null, false, null, null, false, null);
      } else {
         throw ErrorFactory.create("MetadataSchemaMgr", "Unable to get schema.", new Object[0]);
      }
   }

   public static Schema buildTableSchema(ColumnGroup group, String tableName, boolean selectedOnly) throws Exception {
      // Same as buildTableSchemaWithLookup with no lookup, so names come straight from the group.
      return buildTableSchemaWithLookup(group, tableName, selectedOnly, null);
   }

   public static Schema buildTableSchemaWithLookup(ColumnGroup group, String tableName, boolean selectedOnly, TableLookup lookup) throws Exception {
      // An empty group is rejected with the same error as buildSchema; otherwise the result wraps
      // a single TableSchema named tableName.
      if (!group.hasNoColumns()) {
         ResultList schemaColumns = new ResultList();

         for(int i = 0; i < group.getColumnCount(); ++i) {
            if (!selectedOnly || selectedOnly && group.isSelected(i)) {
               TableInfo columnTable = null;
               String label = group.getLabel(i);
               ResultRow mapped = null;
               if (lookup != null) {
                  if (!Strings.isNullOrEmpty(group.getTableName(i))) {
                     TableInfo found = lookup.findTable(group.getTableName(i));
                     if (found != null) {
                        columnTable = new TableInfo(found.getName());
                     }
                  }

                  if (!Strings.isNullOrEmpty(label)) {
                     mapped = lookup.findColumn(group.getTableName(i), label);
                  }
               }

               SchemaColumn schemaColumn;
               if (mapped != null) {
                  schemaColumn = new SchemaColumn(columnTable, mapped.getName(), label);
               } else {
                  schemaColumn = new SchemaColumn(columnTable, group.getColumnName(i));
               }

               schemaColumns.add(schemaColumn);
            }
         }

         TableSchema tableSchema = new TableSchema(schemaColumns, null, null, null, null, false, new TableInfo(tableName), null, false, null, null, false, null);
         return new Schema(tableSchema);
      } else {
         throw ErrorFactory.create("MetadataSchemaMgr", "Unable to get schema.", new Object[0]);
      }
   }

   // Groups columns by lower-cased table key; internal table names point to the same group
   private static Hashtable<String, ColumnGroup> indexByTable(Column[] columns) {
      Hashtable index = new Hashtable();
      // A null array gives an empty index, so every resolve then returns null.
      if (columns == null) {
         return index;
      } else {
         for(int i = 0; i < columns.length; ++i) {
            Column column = columns[i];
            String tableKey = column.getTableKey();
            // Columns without a table key share the same placeholder key that resolve uses.
            String lookupKey = Strings.isNullOrEmpty(tableKey) ? "__no_table_ref_#cdata" : tableKey.toLowerCase();
            ColumnGroup group;
            if (index.containsKey(lookupKey)) {
               group = (ColumnGroup)index.get(lookupKey);
            } else {
               group = new ColumnGroup();
               index.put(lookupKey, group);
               // The internal table name is read only from the first column of each table, e.g.
               // keys "orders" and "ord_t" then point to one group.
               String internalName = column.getAttribute("InternalTableName");
               if (!Strings.isNullOrEmpty(internalName)) {
                  index.put(internalName.toLowerCase(), group);
               }
            }

            group.addColumn(column);
         }

         return index;
      }
   }
}
