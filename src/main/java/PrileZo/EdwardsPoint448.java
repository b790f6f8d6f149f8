package PrileZo;

/** An Ed448 point. */
public class EdwardsPoint448 extends Field448 {
}
