package PrileZo;

/**
 * Class corresponding to range between first day of next year and
 * first day of the year that follows the next N years.
 */
class NextNYearsRange extends DateRangeBase
{
    /**
     * Constructor.
     *
     * @param context execution context
     */
    public NextNYearsRange(ExecutionContext context)
    {
        super(context);
    }


    /**
     * Returns base date range name.
     *
     * @return base date range name
     */
    @Override
    public String getRangeName()
    {
        return "NEXT_N_YEARS"; //NO I18N
    }


    /**
     * Returns range start date.
     *
     * @return range start date
     */
    @Override
    public Literal getStartDate()
    {
        // One year is added to now and the date is then reset to 1 January at midnight. In year Y
        // the start is the first instant of Y+1.
        DateTimeInfo dt = new DateTimeInfo();
        dt.addYears(1);
        dt = new DateTimeInfo(dt.getYear(), 1, 1, 0, 0, 0);
        // Both range ends go through the context's date converter before being wrapped.
        return new Literal(DataType.DATETIME, context.getDateConverter().convert(dt));
    }


    /**
     * Returns range end date and time
     *
     * @return range end date and time
     */
    @Override
    public Literal getEndDate()
    {
        DateTimeInfo dt = new DateTimeInfo();
        // The end is 1 January of year Y+1+count, exclusive. With count 3 in year Y the range runs
        // from Y+1 to Y+4.
        dt.addYears(1 + count);
        dt = new DateTimeInfo(dt.getYear(), 1, 1, 0, 0, 0);
        return new Literal(DataType.DATETIME, context.getDateConverter().convert(dt));
    }

}
