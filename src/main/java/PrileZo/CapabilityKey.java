package PrileZo;

/**
 * What the data source supports, as the engine asks it.
 */
public enum CapabilityKey {
    SupportsMultipleCatalogs, SupportsMultipleSchemas
}
