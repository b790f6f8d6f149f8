package PrileZo;

/** The two halves (r, s) of a signature. */
public class HalfPair extends PointPair {
}
