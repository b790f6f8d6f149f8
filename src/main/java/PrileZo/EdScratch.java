package PrileZo;

/** The Ed25519 point that verification computes. */
public class EdScratch extends EdPoint {
}
