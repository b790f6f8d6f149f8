package PrileZo;

/**
 * How values read into a table of rows are converted: as they are (no settings).
 */
public class ConversionContext {
    public Object getSettings() {
        return null;
    }
}
