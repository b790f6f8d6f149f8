/*
 * Builds the text of a CREATE PROCEDURE statement from a fixed definer, the procedure name and its
 * parameter list, with a READS SQL DATA clause and an empty BEGIN/END body. buildCreateSql takes
 * buildParamList's result as a string first, because both methods reuse one buffer and each clears
 * it before writing.
 */
package PrileZo;

import java.sql.DatabaseMetaData;

final class ProcedureSqlBuilder {

    private String definer = "admin";
    private String procName;
    private ProcedureParameter[] params;
    private StringBuilder buffer = new StringBuilder();

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public void setParams(ProcedureParameter[] params) {
        this.params = params;
    }

    /**
     * Modes procedureColumnIn, procedureColumnInOut and procedureColumnOut map to IN, INOUT and OUT,
     * and any other mode is written as IN. Null params give an empty list.
     */
    public String buildParamList() {
        // Clearing first lets the builder be reused; otherwise text from an earlier build would
        // stay in front of the list.
        buffer.setLength(0);

        if(this.params != null) {
            for(ProcedureParameter param: this.params) {
                // A separator goes before every parameter except the first, which is detected by
                // the buffer still being empty. Example: an IN parameter a and an OUT parameter b
                // give "IN a <type>, OUT b <type>", with each type text from SqlTypeFormatter.
                if(buffer.length() > 0) {
                    buffer.append(", ");
                }

                if(param.getMode() == DatabaseMetaData.procedureColumnIn) {
                    buffer.append("IN ");
                } else if(param.getMode() == DatabaseMetaData.procedureColumnInOut) {
                    buffer.append("INOUT ");
                } else if(param.getMode() == DatabaseMetaData.procedureColumnOut) {
                    buffer.append("OUT ");
                } else {
                    buffer.append("IN ");
                }

                buffer.append(param.getName()).append(" ");

                buffer.append(SqlTypeFormatter.format(param.getDataType(), param.getSize(), true));
            }
        }

        return buffer.toString();
    }


    public String buildCreateSql() {
        String paramList = this.buildParamList();
        buffer.setLength(0);

        // The definer is always admin at localhost, and the parameters appear exactly as
        // buildParamList formatted them.
        buffer.append("CREATE DEFINER=`").append(definer).append("`@`localhost` PROCEDURE `").append(procName).append("`(").append(paramList).append(")").append(Strings.NEW_LINE);
        buffer.append("\tREADS SQL DATA").append(Strings.NEW_LINE);
        buffer.append("BEGIN").append(Strings.NEW_LINE);
        buffer.append("END");

        return buffer.toString();
    }

}
