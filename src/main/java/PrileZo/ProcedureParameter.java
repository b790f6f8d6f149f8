package PrileZo;

/**
 * A parameter of a stored procedure: its name, its mode (DatabaseMetaData.procedureColumnIn,
 * procedureColumnInOut or procedureColumnOut), its java.sql.Types type and its size.
 */
class ProcedureParameter {
    private final String name;
    private final int mode;
    private final int dataType;
    private final int size;

    ProcedureParameter(String name, int mode, int dataType, int size) {
        this.name = name;
        this.mode = mode;
        this.dataType = dataType;
        this.size = size;
    }

    public String getName() { return name; }
    public int getMode() { return mode; }
    public int getDataType() { return dataType; }
    public int getSize() { return size; }
}
