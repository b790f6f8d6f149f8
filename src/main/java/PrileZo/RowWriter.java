package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives CSV rows to the request's statement: the first row names the columns (a relationship path
 * such as Owner.Name as the key owner_name), each further row is a row, an empty value NULL. A row
 * the statement refuses is kept (failure) and ends the rows.
 */
public class RowWriter implements CsvListener {
    private final StatementContext context;
    private final List<String> names = new ArrayList<String>();
    private boolean header = true;
    private int column;
    QueryException failure;

    public RowWriter(OperationRequest request) {
        this.context = request.getContext();
    }

    @Override
    public void onValue(String value) {
        if (header) names.add(value.replace('.', '_'));
        else if (column < names.size()) context.setOutput(names.get(column), value.isEmpty() ? null : value);
        column++;
    }

    @Override
    public void onEndRow() {
        try {
            if (!header && failure == null) context.commitRow();
        } catch (QueryException e) {
            failure = e;
        }
        header = false;
        column = 0;
    }
}
