package PrileZo;

/**
 * Reads a date or date and time in a given .NET-style format; the result writes itself back in
 * that format.
 */
public class DateParser {
    /** Lenient is not used; the text must match the format. */
    public static DateTime parse(String text, String netFormat, boolean lenient) throws QueryException {
        return DateTime.create("UTC", netFormat).parseIn(text.trim(), netFormat);
    }
}
