package PrileZo;

/**
 * Takes the values of CSV text as it is read: each value, then the end of its row.
 */
public interface CsvListener {
    void onValue(String value);

    void onEndRow();
}
