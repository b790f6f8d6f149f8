package PrileZo;

/** An Ed448 point. */
public class Field448 extends EdPoint {
}
