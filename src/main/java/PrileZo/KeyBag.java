package PrileZo;

/** A plain key bag: the PrivateKeyInfo itself, not encrypted. */
class KeyBag extends PrivateKeyInfo {
}
