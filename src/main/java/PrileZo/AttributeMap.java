package PrileZo;

import java.util.Hashtable;

/**
 * Named attributes of a query (hints such as SOQL given on the statement).
 */
public class AttributeMap extends Hashtable<String, String> {
}
