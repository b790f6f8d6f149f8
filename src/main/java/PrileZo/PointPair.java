package PrileZo;

/** The two integers of an (r, s) signature, as big-endian bytes. */
public class PointPair {
    public byte[] first;
    public byte[] second;
}
