package PrileZo;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A point in time with its offset (UTC when the text gave none), read from the ISO forms
 * Salesforce and SQL literals use and written in .NET-style formats (yyyy, MM, dd, HH, mm, ss,
 * fff for milliseconds, zzz for "+hh:mm"). A zone setting (getDefault, create) is one too: it
 * has a zone, in which it reads times without offset, and the format it writes.
 */
public class DateTime implements Comparable<DateTime> {
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");
    protected OffsetDateTime value;
    /** The format toString writes; null for the full date and time. */
    protected String pattern;
    /** The zone of a zone setting; null in a plain date, whose text without offset is UTC. */
    protected ZoneId zone;

    /** Now, in UTC. */
    public DateTime() {
        value = OffsetDateTime.now(ZoneOffset.UTC).withNano(0);
    }

    public DateTime(int year, int month, int day, int hour, int minute, int second) {
        value = OffsetDateTime.of(year, month, day, hour, minute, second, 0, ZoneOffset.UTC);
    }

    public static DateTime now() {
        return new DateTime();
    }

    /** Reads an ISO date or date and time; text without an offset is UTC. */
    public static DateTime parse(String text) throws QueryException {
        DateTime dt = new DateTime();
        dt.read(text);
        return dt;
    }

    /** The two flags are not used; every form above is accepted. */
    public static DateTime parse(String text, boolean flag1, boolean flag2) throws QueryException {
        return parse(text);
    }

    protected void read(String text) throws QueryException {
        Matcher m = text == null ? null : ISO.matcher(text.trim());
        if (m == null || !m.matches()) throw new QueryException("", "Not a date: " + text);
        String offset = m.group(8);
        String nanos = m.group(7) == null ? "0" : (m.group(7) + "00000000").substring(0, 9);
        value = OffsetDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)), Integer.parseInt(nanos),
                offset == null ? ZoneOffset.UTC : ZoneOffset.of(offset.length() == 5 ? offset.substring(0, 3) + ":" + offset.substring(3) : offset));
        if (offset == null && zone != null) value = value.toLocalDateTime().atZone(zone).toOffsetDateTime();
    }

    /** The zone setting of this machine: its zone, dates written in the full form. */
    public static DateTime getDefault() {
        return setting(ZoneId.systemDefault(), null);
    }

    /** A zone setting: the zone (Europe/Paris, UTC, +02:00, ...) and the .NET-style format (null: the full form). */
    public static DateTime create(String zone, String format) {
        return setting(ZoneId.of(zone), format);
    }

    private static DateTime setting(ZoneId zone, String format) {
        DateTime setting = new DateTime();
        setting.zone = zone;
        setting.pattern = format;
        setting.value = setting.value.atZoneSameInstant(zone).toOffsetDateTime();
        return setting;
    }

    /** Reads text in this zone setting: in the .NET-style format, or an ISO form when it is null. */
    public DateTime parseIn(String text, String format) throws QueryException {
        DateTime date = setting(zone, pattern);
        if (format == null) {
            date.read(text);
            return date;
        }
        try {
            TemporalAccessor t = DateTimeFormatter.ofPattern(toJavaPattern(format)).parseBest(text, OffsetDateTime::from, LocalDateTime::from, LocalDate::from);
            date.value = t instanceof OffsetDateTime ? (OffsetDateTime) t
                    : (t instanceof LocalDate ? ((LocalDate) t).atStartOfDay() : (LocalDateTime) t).atZone(zone).toOffsetDateTime();
        } catch (DateTimeException e) {
            throw new QueryException("", "Not a date: " + text);
        }
        return date;
    }

    /** This point in time in the zone and format of the setting. */
    public DateTime convert(DateTime setting) {
        DateTime date = setting(setting.zone, setting.pattern);
        date.value = value.atZoneSameInstant(setting.zone).toOffsetDateTime();
        return date;
    }

    /** Writes the date in a .NET-style format. */
    public String format(String netPattern) {
        return DateTimeFormatter.ofPattern(toJavaPattern(netPattern)).format(value);
    }

    static String toJavaPattern(String netPattern) {
        return netPattern.replace("zzz", "xxx").replace("fff", "SSS").replace("tt", "a");
    }

    public void addYears(int years) {
        value = value.plusYears(years);
    }

    public void addDays(int days) {
        value = value.plusDays(days);
    }

    public void addSeconds(long seconds) {
        value = value.plusSeconds(seconds);
    }

    /** The time in 100-nanosecond ticks since 1970. */
    public long getTicks() {
        return value.toEpochSecond() * 10000000L + value.getNano() / 100;
    }

    public int getYear() {
        return value.getYear();
    }

    public long epochSeconds() {
        return value.toEpochSecond();
    }

    public OffsetDateTime toOffsetDateTime() {
        return value;
    }

    @Override
    public int compareTo(DateTime other) {
        return value.toInstant().compareTo(other.value.toInstant());
    }

    @Override
    public String toString() {
        return format(pattern == null ? "yyyy-MM-dd'T'HH:mm:sszzz" : pattern);
    }
}
