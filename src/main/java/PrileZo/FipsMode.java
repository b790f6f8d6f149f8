package PrileZo;

/**
 * The base of the crypto components: their configuration settings and errors, and the process-wide
 * FIPS switch ("UseFIPSCompliantAPI"), which also switches CryptoProvider to its FIPS provider.
 */
public class FipsMode {
    /** Whether FIPS-compliant mode is on; active and enabled are the same flag under other names. */
    public static boolean fipsCompliant, active, enabled;
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final byte[] emptyBytes = EMPTY_BYTES, EMPTY = EMPTY_BYTES, emptyResult = EMPTY_BYTES;

    /**
     * originator is the object that hosts the component; nothing here uses it.
     */
    public FipsMode(Object originator) {
    }

    /** Applies "Name=Value" or returns the value of "Name". */
    public String config(String setting) {
        return handleProperty(new ConfigProperty(setting));
    }

    protected String handleProperty(ConfigProperty property) {
        if (property.is("UseFIPSCompliantAPI")) {
            if (property.isQuery()) {
                return "" + fipsCompliant;
            }
            fipsCompliant = active = enabled = property.boolValue();
            CryptoProvider.useProvider(fipsCompliant);
        }
        return "";
    }

    public void reportError(int code, String message) {
    }
}
