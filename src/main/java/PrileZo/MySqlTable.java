package PrileZo;

/**
 * The dialect handle of MySQL statements (MySqlDialect.TABLE).
 */
class MySqlTable extends Table {
}
