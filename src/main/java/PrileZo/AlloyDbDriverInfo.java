/*
 * Describes the AlloyDB JDBC driver: it reports a fixed driver class name and creates fresh
 * instances of itself.
 */
package PrileZo;

class AlloyDbDriverInfo extends DriverInfo {
  public AlloyDbDriverInfo() {
    super.setDriverClass("cdata.jdbc.alloydb.AlloyDBDriver");
  }

  @Override
  public String getDriverClass() {
    return "cdata.jdbc.alloydb.AlloyDBDriver";
  }

  @Override
  protected DriverDescriptor createDriver() {
    return new AlloyDbDriverInfo();
  }
}
