package PrileZo;

/** The identity providers of single sign-on. */
public enum IdpType {
    ADFS
}
