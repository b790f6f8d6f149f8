package PrileZo;

/**
 * What a data cursor reports its fetching to.
 */
public interface CursorListener {
}
