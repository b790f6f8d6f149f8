package PrileZo;

/**
 * What a join cursor observed of its table (rows read, opens and time), handed on to its outer
 * cursor.
 */
public interface JoinStats {
}
