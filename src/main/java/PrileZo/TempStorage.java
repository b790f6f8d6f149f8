package PrileZo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The temporary tables of a connection (names ending in #TEMP): rows kept in memory for a
 * procedure that reads a batch of inputs from a table, such as UploadContentDocument.
 */
public class TempStorage {
    private final Hashtable<String, List<ValueSet>> tables = new Hashtable<String, List<ValueSet>>();

    /** Adds a row to the table, which is made when it does not exist. */
    public void add(String table, ValueSet row) {
        tables.computeIfAbsent(table.toLowerCase(), k -> new ArrayList<ValueSet>()).add(row);
    }

    /** The rows of the table; an error when there is none of that name. */
    public ValueSet[] readTable(String table) throws QueryException {
        List<ValueSet> rows = table == null ? null : tables.get(table.toLowerCase());
        if (rows == null) throw new QueryException("", "There is no temporary table " + table + ".");
        return rows.toArray(new ValueSet[0]);
    }
}
