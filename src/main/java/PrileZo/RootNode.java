package PrileZo;

/**
 * A row of a table of rows, whose values are its children.
 */
public class RootNode extends BaseRow {
    public RootNode() {
        super(8);
    }
}
