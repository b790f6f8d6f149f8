package PrileZo;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

/**
 * Reads a date or date and time in a given .NET-style format; the result writes itself back in
 * that format.
 */
public class DateParser {
    /** Lenient is kept for the callers' shape; the text must match the format. */
    public static DateTime parse(String text, String netFormat, boolean lenient) throws QueryException {
        try {
            TemporalAccessor t = DateTimeFormatter.ofPattern(DateTime.toJavaPattern(netFormat)).parse(text.trim());
            DateTime dt = new DateTime();
            dt.value = t.isSupported(ChronoField.HOUR_OF_DAY)
                    ? LocalDateTime.from(t).atOffset(ZoneOffset.UTC) : LocalDate.from(t).atStartOfDay().atOffset(ZoneOffset.UTC);
            dt.pattern = netFormat;
            return dt;
        } catch (RuntimeException e) {
            throw new QueryException("", "The value [" + text + "] is not a date of the form " + netFormat + ".");
        }
    }
}
