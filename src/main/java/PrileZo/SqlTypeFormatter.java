package PrileZo;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * Writes a java.sql.Types type as the type of a SQL declaration.
 */
class SqlTypeFormatter {

    /** The type's name; with withSize, a character or binary type of a known size gets it in brackets. */
    static String format(int dataType, int size, boolean withSize) {
        String name = JDBCType.valueOf(dataType).getName();
        switch (dataType) {
            case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.BINARY: case Types.VARBINARY:
                return withSize && size > 0 ? name + "(" + size + ")" : name;
            default:
                return name;
        }
    }
}
