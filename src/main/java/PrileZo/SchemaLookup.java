package PrileZo;

/**
 * The schema lookups of MetadataHelper under the name the SOQL builder calls them by.
 */
public class SchemaLookup extends MetadataHelper {
}
