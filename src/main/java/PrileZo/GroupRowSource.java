package PrileZo;

/**
 * A row source that groups another, opened from the row source itself.
 */
public interface GroupRowSource {
}
