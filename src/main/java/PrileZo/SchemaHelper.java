package PrileZo;

/**
 * The schema lookups of MetadataHelper under the name the statement wrapper calls them by.
 */
public class SchemaHelper extends MetadataHelper {
}
