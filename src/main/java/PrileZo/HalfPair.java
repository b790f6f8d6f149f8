package PrileZo;

/** The two halves of a signature, as EdDsaSigner names the PointPair. */
public class HalfPair extends PointPair {
}
