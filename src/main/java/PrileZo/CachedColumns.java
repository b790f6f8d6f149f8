package PrileZo;

/**
 * The columns of one table kept by CachingMetadataProvider.
 */
class CachedColumns {
    private final ColumnMetadata[] columns;

    CachedColumns(ColumnMetadata[] columns) {
        this.columns = columns;
    }

    ColumnMetadata[] getColumns() {
        return columns;
    }
}
