/*
 * Supplies SQLite identifier settings. Names are quoted with square brackets, an alias is
 * required, indexes and values pass through unchanged, and fragments are formatted by the Sqlite
 * formatter using this object's format options.
 */
package PrileZo;

import java.sql.SQLException;

class SqliteIdentifier extends SqlIdentifier {
   private String alias;

   public SqliteIdentifier(String alias) {
      this.alias = alias;
   }

   @Override
   public String getAlias() {
      return this.alias;
   }

   @Override
   public boolean supportsQuoting() {
      return true;
   }

   @Override
   public boolean supportsAlias() {
      return true;
   }

   @Override
   public boolean requiresAlias() {
      return true;
   }

   @Override
   public String getQuotePattern() {
      // %s takes the name, so "order items" is quoted as "[order items]".
      return "[%s]";
   }

   @Override
   public int normalizeIndex(int index) {
      return index;
   }

   @Override
   public Object normalizeValue(Object value, int index) throws SQLException {
      return value;
   }

   @Override
   public String toSqlString(SqlFragment fragment) throws Exception {
      SqlFormatter formatter = SqlFormatter.forDialect("Sqlite");
      formatter.setOptions(this.getFormatOptions());
      return formatter.format(fragment.getContent());
   }

   /**
    * The copy carries the same alias string.
    */
   @Override
   protected SqlIdentifier copyWithAlias() {
      return new SqliteIdentifier(this.alias);
   }

   @Override
   public Table getSource() {
      return null;
   }
}
