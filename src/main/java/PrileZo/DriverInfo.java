package PrileZo;

/**
 * The description of a known JDBC driver: its class name, and a fresh descriptor of its kind.
 */
abstract class DriverInfo implements DriverDescriptor {
    private String driverClass;

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getDriverClass() {
        return driverClass;
    }

    protected abstract DriverDescriptor createDriver();
}
