package PrileZo;

/**
 * Names the JDBC driver class of a database the driver can write to.
 */
interface DriverDescriptor {
    String getDriverClass();
}
