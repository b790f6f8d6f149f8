package PrileZo;

/**
 * The query page buffer a bulk reader fills: initialized with the columns of the result and the
 * values a page holds, it gives out empty pages and takes the pages filled.
 */
public class PageBuffer extends QueryPageBuffer {
    private int pageRows;

    public void initialize(int size, String[] names) {
        setColumns(0, names);
        pageRows = Math.max(1, size / Math.max(1, names.length));
    }

    public boolean isInitialized() {
        return hasColumns();
    }

    public Page nextPage() {
        return new Page(getColumns().length, pageRows);
    }

    public void add(Page page) {
        getRows().addAll(page.getRows());
    }
}
