package PrileZo;

import java.sql.Types;

/**
 * The type of a column a script declares (its xs:type): the java.sql type of its values.
 */
class SchemaColumnType {
    static final int STRING_TYPE = 1;
    static final int NUMBER_TYPE = 2;
    static final int BOOLEAN_TYPE = 3;
    private final int sqlType;

    SchemaColumnType(int kind, int sqlType) {
        this.sqlType = sqlType;
    }

    /** The type of the xs:type name: boolean, integer (or int), long; any other is a string. */
    static SchemaColumnType of(String xsType) {
        switch (xsType == null ? "" : xsType.toLowerCase()) {
            case "boolean": return new SchemaColumnType(BOOLEAN_TYPE, Types.BOOLEAN);
            case "integer": case "int": return new SchemaColumnType(NUMBER_TYPE, Types.INTEGER);
            case "long": return new BigIntColumnType();
            default: return new SchemaColumnType(STRING_TYPE, Types.VARCHAR);
        }
    }

    int getSqlType() {
        return sqlType;
    }
}
