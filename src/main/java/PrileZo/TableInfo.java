package PrileZo;

import java.util.Hashtable;

/**
 * A table: its name, catalog and schema, and the describe attributes of the Salesforce object
 * (queryable, createable, ...; names without regard to case).
 */
public class TableInfo {
  protected String name;
  protected String catalog = DatabaseInfo.CATALOG;
  protected String schema = DatabaseInfo.SCHEMA;
  protected final Hashtable<String, String> attributes = new Hashtable<String, String>();

  public TableInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getTableName() {
    return name;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getAlias() {
    return name;
  }

  public String getAttribute(String attribute) {
    return attributes.get(attribute.toLowerCase());
  }

  public void setAttribute(String attribute, String value) {
    if (value != null) attributes.put(attribute.toLowerCase(), value);
  }

  public boolean isNestedQuery() {
    return false;
  }
}
