package PrileZo;

/** The alternate crypto provider: everything on Bouncy Castle. */
class AlternateCryptoProvider extends NamedCryptoProvider {
    AlternateCryptoProvider() {
        super(BOUNCY_CASTLE);
    }
}
