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
        // The column still reports the number type.
        super(NUMBER_TYPE, java.sql.Types.BIGINT);
    }
}
