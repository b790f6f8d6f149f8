package PrileZo;

/**
 * The base of the functions that change Salesforce objects and fields.
 */
public class SalesforceFunction {
  /** The field's name as the object spells it; display names are not mapped. */
  public static String resolveFieldName(boolean useDisplayNames, TableSchema table, String name) {
    return MetadataHelper.resolveFieldName(false, table, name);
  }
}
