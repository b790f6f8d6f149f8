package PrileZo;

/**
 * A result column of a SOQL query passed through: its name, type name, the record key it binds
 * to, the describe of its field (when it is one) and whether it is the lone COUNT() of a query.
 */
public class PassthroughColumn {
    public final String name;
    public final String dataType;
    public final String binding;
    public final Column info;
    private final boolean basicCount;

    public PassthroughColumn(String name, String dataType, Column info, boolean basicCount) {
        this.name = name;
        this.dataType = dataType;
        this.binding = name.replace('.', '_').toLowerCase();
        this.info = info;
        this.basicCount = basicCount;
    }

    public boolean isBasicCount() {
        return basicCount;
    }
}
