/*
 * Timestamp kinds, each holding a fixed integer code from -2 to 3.
 */
package PrileZo;

enum TimestampType {
  MYSQL_TIMESTAMP_NONE(-2),
  MYSQL_TIMESTAMP_ERROR(-1),
  MYSQL_TIMESTAMP_DATE(0),
  MYSQL_TIMESTAMP_DATETIME(1),
  MYSQL_TIMESTAMP_TIME(2),
  MYSQL_TIMESTAMP_DATETIME_TZ(3);
  
  private final int code;
  
  private TimestampType(int code)
  {
    this.code = code;
  }
  
}
