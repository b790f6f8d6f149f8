package PrileZo;

/** Error helpers of the crypto library (getMessage: the message of an error, or its class name). */
public class ErrorUtils extends Strings {
}
