package PrileZo;

/** A plain key bag: the PrivateKeyInfo itself, not encrypted. */
class EncryptedKeyBag extends PrivateKeyInfo {
}
