package PrileZo;

/** The base of the library's signers. */
public abstract class SignerBase {
}
