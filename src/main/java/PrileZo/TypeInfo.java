package PrileZo;

import java.sql.Types;

/**
 * The display length, precision and scale of the java.sql types of aggregate results.
 */
public final class TypeInfo {
    private TypeInfo() {
    }

    public static int getLength(int type) {
        switch (type) {
            case Types.INTEGER: return 11;
            case Types.BIGINT: return 20;
            case Types.DOUBLE: return 24;
            default: return 255;
        }
    }

    public static int getScale(int type) {
        return type == Types.DOUBLE ? 15 : 0;
    }

    public static int getPrecision(int type, int length) {
        return type == Types.DOUBLE ? 15 : type == Types.INTEGER ? 10 : type == Types.BIGINT ? 19 : length;
    }
}
