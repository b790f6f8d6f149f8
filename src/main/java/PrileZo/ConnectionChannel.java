package PrileZo;

/** The channel an identity-provider login runs over; the ADFS login makes its own HTTP calls. */
public interface ConnectionChannel {
}
