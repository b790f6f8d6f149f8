package PrileZo;

/**
 * A column of a table's schema: its table (none when unknown), name and label.
 */
public class SchemaColumn extends FieldExpression {
    private final String label;

    public SchemaColumn(TableInfo table, String name, String label) {
        super(null, name);
        this.table = table == null ? null : new TableAlias(table.getName(), null);
        this.label = label;
    }

    public SchemaColumn(TableInfo table, String name) {
        this(table, name, null);
    }

    @Override
    public String getLabel() {
        return label;
    }
}
