package PrileZo;

import java.util.List;

/**
 * A cursor of a join chain: the first reads its table and drives the chain, each outer cursor
 * joins the rows handed to it with its own table's rows (processInput) and gives the rows that
 * found no match (collectAll). runFetch fills getRows with the next rows of the result.
 */
public interface Cursor {
    void setWindow(int maxRows, int skipRows, int fetchFactor, int concurrencyLimit);

    List<Row> processInput(List<Row> rows) throws Exception;

    List<Row> collectAll() throws Exception;

    Row extendRow(Row from) throws Exception;

    List<Row> getRows();

    Cursor asCursor();

    void open(SourceContext context, int rightWidth, Column[] outputColumns) throws Exception;

    String getJoinFilter() throws Exception;

    boolean isJoinTypeIn(List<JoinType> matches) throws Exception;

    void bindOutputs(OutputSpec spec);

    void bindOutputs(OutputSpec spec, boolean unused);

    void setOuter(Cursor outer);

    boolean runFetch(boolean rewind) throws Exception;

    boolean isRewindable();

    boolean preservesOrder();

    boolean hasMore(boolean rewind) throws Exception;

    JoinStats getStats();

    void close(boolean recursive) throws Exception;

    int getColumnCount();

    Column[] getColumns();
}
