package PrileZo;

/**
 * The schema lookups of MetadataHelper, as the statement wrapper uses them.
 */
public class SchemaHelper extends MetadataHelper {
}
