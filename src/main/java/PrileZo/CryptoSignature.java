package PrileZo;

import java.security.Signature;

/** A signature algorithm handed out by a CryptoProvider: the JCA Signature it runs on. */
public class CryptoSignature {
    final Signature signature;

    CryptoSignature(Signature signature) {
        this.signature = signature;
    }
}
