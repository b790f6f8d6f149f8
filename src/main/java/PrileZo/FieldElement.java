package PrileZo;

/** An Ed448 point that verification computes. */
public class FieldElement extends EdPoint {
}
