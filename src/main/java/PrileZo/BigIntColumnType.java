package PrileZo;

/**
 * Schema column type for number.
 */
class BigIntColumnType extends SchemaColumnType
{
    /**
     * Initializes instance of the class
     */
    public BigIntColumnType()
    {
        // -5 matches java.sql.Types.BIGINT; the column still reports the number type.
        super(NUMBER_TYPE, -5); // BIGINT
    }
}
