package PrileZo;

/**
 * A column of a describe as the operations read it; the describe builds these. A script field's
 * name gives one too (Strings.findColumn).
 */
public class ColumnInfo extends Column {
    /** The namespace prefix of a script field's name (rss in rss:title); null when it has none. */
    protected String namespace;

    public ColumnInfo(String name, String entityName) {
        super(name);
        this.entityName = entityName;
    }
}
