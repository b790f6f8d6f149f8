package PrileZo;

/**
 * A statement that asks for metadata: the columns (a schema query) or rows already buffered.
 */
public class MetadataQuery {
    private final boolean schemaQuery;

    public MetadataQuery(boolean schemaQuery) {
        this.schemaQuery = schemaQuery;
    }

    public boolean isSchemaQuery() {
        return schemaQuery;
    }
}
