package PrileZo;

/** An Ed25519 point. */
public class EdwardsPoint25519 extends EdPoint {
}
