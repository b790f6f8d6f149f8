package PrileZo;

/** An Ed448 point, as EcKeyPair names it. */
public class EdwardsPoint448 extends Field448 {
}
