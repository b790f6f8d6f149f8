package PrileZo;

/** An Ed25519 point, as EcKeyPair names it. */
public class EdwardsPoint25519 extends EdPoint {
}
