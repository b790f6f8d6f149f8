package PrileZo;

/**
 * An operator bound to the table whose cursor applies it.
 */
public interface TableBinding {
    void bindTable(TableInfo table);
}
