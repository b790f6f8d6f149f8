package PrileZo;

/**
 * An error raised while a statement, operation or function runs: a code (may be empty) and a
 * message.
 */
public class FunctionException extends Exception {
  private final String code;

  public FunctionException(String code, String message) {
    super(message);
    this.code = code;
  }

  public FunctionException(String code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
