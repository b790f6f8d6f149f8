package PrileZo;

import java.sql.Types;

/**
 * The kinds of values, with the java.sql type each goes by.
 */
public enum ValueKind {
    BOOLEAN(Types.BOOLEAN), DATETIME(Types.TIMESTAMP), NUMBER(Types.DOUBLE), NULL(Types.NULL), STRING(Types.VARCHAR);

    private final int code;

    ValueKind(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
