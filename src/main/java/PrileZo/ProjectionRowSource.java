package PrileZo;

/**
 * A row source that is a projection of another, opened from the row source itself.
 */
public interface ProjectionRowSource {
}
