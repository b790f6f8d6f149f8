package PrileZo;

/**
 * A data cursor that reads in pages and can be positioned, which a join cursor reads its blocks
 * from.
 */
public interface PagedCursor extends CountingCursor {
    boolean isSeekable();

    boolean isAtEnd() throws Exception;

    int getPageSize();

    void setPosition(int position) throws Exception;
}
