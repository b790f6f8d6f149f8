package PrileZo;

/**
 * Writes a date as the text of a date-time literal: ISO with its offset.
 */
public class DateConverter {
    public String convert(DateTime date) {
        return date.format("yyyy-MM-dd'T'HH:mm:sszzz");
    }
}
