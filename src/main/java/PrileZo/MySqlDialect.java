/*
 * MySQL form of SqlDialect: it quotes identifiers in backticks, supports upsert and limit but not
 * schemas, and builds upserts as INSERT ... SELECT with ON DUPLICATE KEY UPDATE.
 */
package PrileZo;

import java.util.List;

class MySqlDialect extends SqlDialect {
	public static final Table TABLE = new MySqlTable();

	@Override
	public String getDriverName() {
		return "com.mysql.jdbc.Driver";
	}

	@Override
	public Table getDialect() {
		return TABLE;
	}

	@Override
	public String getQuotePattern() {
		return "`%s`";
	}
	
	@Override
	protected SqlDialect createDialect() {
		return new MySqlDialect();
	}

	@Override
	public boolean supportsUpsert() {
		return true;
	}

	@Override
	public boolean supportsSchemas() {
		return false;
	}

	@Override
	public boolean supportsLimit() {
		return true;
	}

	@Override
	public String buildUpsertSql(String table, String alias,
			List<String> columns, int[] keys) throws Exception {
		
		StringBuilder assignments = new StringBuilder();
		
		// Builds one assignment per column that takes its value from alias B. A comma is added
		// only after something is already written, so columns a and b give a=B.a,b=B.b, with each
		// name quoted by quoteName.
		for (int i = 0; i < columns.size(); i++) {
			String name = columns.get(i);
			
			if (assignments.length() > 0) {
				assignments.append(",");
			}
			
			assignments.append(quoteName(name)).append("=").append("B.").append(quoteName(name));
		}
		
		return "INSERT INTO " + table + " SELECT * FROM " + alias + " AS B " + "ON DUPLICATE KEY UPDATE " + assignments.toString();
	}
	
	@Override
	public String getVersion() throws Exception {
		return "4.1.0";
	}
	
	@Override
	public String quoteIdentifier(String name) {
		if (!Strings.isNullOrEmpty(name)) {
			// Doubling embedded backticks keeps the name inside one quoted identifier, so a`b
			// becomes `a``b`. An empty name skips this step and formats to ``.
			if (name.indexOf('`') != -1) {
				// Escape embedded backticks by doubling them.
				name = Strings.replace(name, "`", "``");
			}
		}
		
		return String.format(getQuotePattern(), name);
	}
}
