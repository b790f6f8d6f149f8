package PrileZo;

/**
 * A private key of a PKCS#12 store with its alias (the local key id in hex) and friendly name:
 * still encrypted (privateKeyBag), or plain (keyInfo).
 */
class KeyEntry {
    public String alias = "";
    public String friendlyName = "";
    public PrivateKeyBag privateKeyBag;
    public PrivateKeyInfo keyInfo;
}
