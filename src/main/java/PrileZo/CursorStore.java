package PrileZo;

/**
 * The name the join cursors give the key map of their table.
 */
public class CursorStore extends KeyMap {
    public CursorStore(Scope context) {
        super(context);
    }
}
