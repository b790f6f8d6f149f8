/*
 * Wraps MetadataProvider so that column and index lookups for each table go to the superclass once
 * and are then served from two hashtables keyed by catalog, schema and name. Nothing here removes
 * or refreshes entries, so later lookups keep returning the first result.
 */
package PrileZo;

import java.util.Hashtable;

/**
 * A version of the metadata provider which will cache the table metadata.
 */
class CachingMetadataProvider extends MetadataProvider {

	/**
	 * A cache of column metadata.
	 */
	private final Hashtable<String, CachedColumns> columnCache;

	/**
	 * Holds index arrays per table key; callers receive the same cached array instance.
	 */
	private final Hashtable<String, IndexInfo[]> indexCache;

	/**
	 * Construct a cached metadata provider.
	 * 
	 * @param connection
	 *            the connection.
	 */
	public CachingMetadataProvider(ServiceConnection connection) {
		super(connection);
		columnCache = new Hashtable<String, CachedColumns>();
		indexCache = new Hashtable<String, IndexInfo[]>();
	}

	@Override
	public ColumnMetadata[] getColumns(String catalog, String schema, String name) throws Exception {
		String tableKey = MetadataKeys.tableKey(catalog, schema, name);
		CachedColumns cachedData = columnCache.get(tableKey);
		// On a hit the superclass is not queried.
		if (cachedData != null) {
			return cachedData.getColumns();
		}

		ColumnMetadata[] columns = super.getColumns(catalog, schema, name);
		// Two concurrent misses for one key may both query the superclass; the later put wins.
		CachedColumns cachedColumn = new CachedColumns(columns);
		columnCache.put(tableKey, cachedColumn);

		return columns;
	}

	@Override
	public IndexInfo[] getIndexes(String cat, String schema, String table) throws Exception {
		String tableKey = MetadataKeys.tableKey(cat, schema, table);
		IndexInfo[] cachedData = this.indexCache.get(tableKey);
		if (cachedData != null) {
			return cachedData;
		}

		IndexInfo[] indexes = super.getIndexes(cat, schema, table);
		this.indexCache.put(tableKey, indexes);

		return indexes;
	}
}
