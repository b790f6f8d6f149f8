package PrileZo;

/**
 * The categories a log message is written under (its prefix).
 */
public class LogCategory {
    public static final String STATEMENT = "Statement: ";
}
