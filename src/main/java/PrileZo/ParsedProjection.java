package PrileZo;

import java.util.List;

/**
 * The projection of a SOQL query: its object, the items of its SELECT, whether it reads ALL ROWS
 * and whether it groups.
 */
public class ParsedProjection {
    private final String objectName;
    private final List<String> items;
    private final boolean allRows;
    private final boolean grouped;

    public ParsedProjection(String objectName, List<String> items, boolean allRows, boolean grouped) {
        this.objectName = objectName;
        this.items = items;
        this.allRows = allRows;
        this.grouped = grouped;
    }

    public String getObjectName() {
        return objectName;
    }

    public List<String> getItems() {
        return items;
    }

    public boolean isAllRows() {
        return allRows;
    }

    /** Rows of a grouped query are no records: they have no keys. */
    public boolean omitsKeyInfo() {
        return grouped;
    }

    @Override
    public String toString() {
        return objectName + items;
    }
}
