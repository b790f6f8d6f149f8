package PrileZo;

/**
 * The output a join cursor applies to its data cursor, which listens to it.
 */
public interface OutputSpec extends CursorListener {
}
