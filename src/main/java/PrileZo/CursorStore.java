package PrileZo;

/**
 * The key map of a join cursor's table.
 */
public class CursorStore extends KeyMap {
    public CursorStore(Scope context) {
        super(context);
    }
}
