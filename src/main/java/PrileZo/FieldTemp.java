package PrileZo;

/** An Ed448 point held for an addition. */
public class FieldTemp extends EdPoint {
}
