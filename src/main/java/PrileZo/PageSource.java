package PrileZo;

import java.util.List;

/**
 * Pages fetched over HTTP: fetchPages reads them, handing their rows on as they come; getRows
 * holds the rows it keeps.
 */
public interface PageSource {
    List<ResultRow> getRows() throws Exception;

    void fetchPages() throws Exception;
}
