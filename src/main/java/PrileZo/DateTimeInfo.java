package PrileZo;

/**
 * A DateTime under a second name: the same point in time and formats.
 */
public class DateTimeInfo extends DateTime {
    public DateTimeInfo() {
    }

    public DateTimeInfo(int year, int month, int day, int hour, int minute, int second) {
        super(year, month, day, hour, minute, second);
    }

    public static DateTimeInfo parse(String text, boolean flag1, boolean flag2) throws QueryException {
        DateTimeInfo dt = new DateTimeInfo();
        dt.read(text);
        return dt;
    }
}
