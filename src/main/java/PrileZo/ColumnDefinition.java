package PrileZo;

/**
 * A column of CREATE or ALTER TABLE: its name and type.
 */
public class ColumnDefinition {
    private final String name;
    private final String dataType;

    public ColumnDefinition(String name, String dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }
}
