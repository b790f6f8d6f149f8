package PrileZo;

/**
 * The schema lookups of MetadataHelper, as the SOQL builder uses them.
 */
public class SchemaLookup extends MetadataHelper {
}
