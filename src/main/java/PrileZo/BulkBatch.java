package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects rows and hands them on to the context in batches of the given size. The column
 * names are not used: the rows keep their own keys.
 */
public class BulkBatch {
    private final StatementContext context;
    private final int size;
    private final List<ServiceRequest> rows = new ArrayList<ServiceRequest>();

    public BulkBatch(StatementContext context, String[] columnNames, int size) {
        this.context = context;
        this.size = size;
    }

    public void add(ServiceRequest row) throws QueryException {
        rows.add(row);
        if (rows.size() >= size) flush();
    }

    public void flush() throws QueryException {
        for (ServiceRequest row : rows) context.push(row);
        rows.clear();
    }
}
