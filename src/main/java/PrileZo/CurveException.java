package PrileZo;

/** A curve that the library does not know. */
class CurveException extends Exception {
    CurveException(String message) {
        super(message);
    }
}
