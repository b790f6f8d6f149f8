package PrileZo;

import java.util.Hashtable;

/**
 * GETDELETED FROM table WHERE date range: the records deleted in the range, as rows of their Id
 * and the date they were deleted (SystemModstamp). The SYS_DATA script's GETDELETED block runs it.
 */
public class GetDeletedStatement extends SqlStatement {
    @Override
    public ResultCursor execute(DatabaseConnection connection, int maxRows) throws Exception {
        Hashtable<String, Object> objects = new Hashtable<String, Object>();
        objects.put("statement", this);
        objects.put("parameters", new ParameterList());
        ServiceRequest input = new ServiceRequest();
        input.setValue("Table", getTableName());
        ResultCursor cursor = new ResultCursor(connection, ScriptInterpreter.load("SYS_DATA.RSD"), input, objects, null, maxRows);
        cursor.setMethod("GETDELETED");
        for (String name : new String[] { "Id", "SystemModstamp" }) {
            Column c = MetadataHelper.resolveColumn(connection.getConnection(), getTableName(), name);
            cursor.addColumn(c == null ? new ColumnInfo(name, null) : c, name, name, new ColumnReference((String) null, name));
        }
        return cursor;
    }
}
