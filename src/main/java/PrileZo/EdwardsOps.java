/*
 * Forwards each call unchanged to the inherited EdFieldOps method that does the work, with point
 * parameters narrowed to EdwardsPoint25519 or EdwardsPoint448; no state is kept.
 */
package PrileZo;

/** The EdFieldOps steps of Ed25519, Ed448, X25519 and X448 public keys. */
public class EdwardsOps extends EdFieldOps {
    public static void scalarMult25519(EdwardsPoint25519 p, byte[] k) {
        scalarMulBase(p, k);
    }

    public static void encode25519(byte[] out, EdwardsPoint25519 p) {
        encodePoint(out, p);
    }

    public static void x25519(byte[] k, byte[] u, byte[] out) {
        x25519Scalar(k, u, out);
    }

    public static void x448(byte[] k, byte[] u, byte[] out) {
        x448Scalar(k, u, out);
    }

    /**
     * Returns 1 when the 56 bytes are below the Ed448 order, else 0; the limbs are filled either
     * way.
     */
    public static int decodeScalar(int[] limbs, byte[] data) {
        return decodeLimbs(limbs, data);
    }

    public static void scalarMult448(EdwardsPoint448 p, int[] k) {
        scalarMulBase448(p, k);
    }

    public static void encode448(byte[] out, EdwardsPoint448 p) {
        storeField448(out, p);
    }
}
