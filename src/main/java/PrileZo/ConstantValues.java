package PrileZo;

/**
 * Values the aggregates take as they are: STAR is the value of each row for COUNT(*).
 */
public final class ConstantValues {
    public static final SqlValue STAR = new ColumnBinding("*", java.sql.Types.VARCHAR);

    private ConstantValues() {
    }
}
