package PrileZo;

import java.sql.Types;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * A column of a Salesforce object: its name and the attributes of its describe (label, type,
 * soapType, length, filterable, referenceTo, relationshipName, ...; names without regard to
 * case), with those the driver derives: int_DSType (the xsd type), sf_type, isPolymorphic.
 */
public class Column implements ColumnMetadata {
    private static final String XSD_TYPES = "xsd:boolean xsd:int xsd:long xsd:double xsd:date xsd:dateTime xsd:time xsd:base64Binary";
    private static final int[] SQL_TYPES = { Types.BOOLEAN, Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.DATE,
            Types.TIMESTAMP, Types.TIME, Types.VARBINARY };
    private static final String[] TYPE_NAMES = { "bool", "int", "long", "double", "date", "datetime", "time", "binary" };
    protected final String name;
    protected String entityName;
    /** The name the column is shown by (its alias), the table alias it is read through and its position; as the engine sets them. */
    protected String label;
    protected String qualifier;
    protected int index = -1;
    protected final Hashtable<String, String> attributes = new Hashtable<String, String>();

    public Column(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getColumnName() {
        return name;
    }

    /** The name the column is shown by: its alias, else its name. */
    public String getLabel() {
        return label != null ? label : name;
    }

    public String getColumnLabel() {
        return getLabel();
    }

    public String getAlias() {
        return label;
    }

    public String getTableName() {
        return entityName;
    }

    /** The alias of the table the column is read through, else the table's name. */
    public String getQualifier() {
        return qualifier != null ? qualifier : entityName;
    }

    public String getTableLabel() {
        return getQualifier();
    }

    public String getTableKey() {
        return getQualifier();
    }

    /** The column's position in the rows it comes in (from 0); -1 when not set. */
    public int getIndex() {
        return index;
    }

    /** A column of a described table is selected with it. */
    public boolean isSelected() {
        return true;
    }

    public String getAttribute(String attribute) {
        return attributes.get(attribute.toLowerCase());
    }

    public String getProperty(String attribute) {
        return getAttribute(attribute);
    }

    public void setAttribute(String attribute, String value) {
        if (value != null) attributes.put(attribute.toLowerCase(), value);
    }

    public boolean isKey() {
        return "id".equals(getAttribute("sf_type"));
    }

    public boolean isDbGenerated() {
        return "false".equals(getAttribute("createable")) && "false".equals(getAttribute("updateable"));
    }

    public String getDescription() {
        return getAttribute("label");
    }

    public int getPrecision() {
        return Strings.parseInt(getAttribute("precision"), 0);
    }

    public int getScale() {
        return Strings.parseInt(getAttribute("scale"), 0);
    }

    public int getSize() {
        return Strings.parseInt(getAttribute("length"), 0);
    }

    private int typeIndex() {
        return Arrays.asList(XSD_TYPES.split(" ")).indexOf(getAttribute("int_DSType"));
    }

    /** Types the column by a type name of getDataTypeName. */
    public void setDataTypeName(String typeName) {
        int i = Arrays.asList(TYPE_NAMES).indexOf(typeName);
        setAttribute("int_DSType", i < 0 ? "xsd:string" : XSD_TYPES.split(" ")[i]);
    }

    /** Types the column by a java.sql type (VARCHAR for those without an xsd type). */
    public void setSqlType(int sqlType) {
        int i = 0;
        while (i < SQL_TYPES.length && SQL_TYPES[i] != sqlType) i++;
        setAttribute("int_DSType", i == SQL_TYPES.length ? "xsd:string" : XSD_TYPES.split(" ")[i]);
    }

    public int getType() {
        return getSqlType();
    }

    public int getLength() {
        return getSize();
    }

    /** The expression the column's values come from; null for a plain column. */
    public String getExpression() {
        return getAttribute("expression");
    }

    /** The kind of the column's values, as literals have kinds. */
    public DataType getDataType() {
        switch (getSqlType()) {
            case Types.BOOLEAN: return DataType.BOOLEAN;
            case Types.INTEGER: case Types.BIGINT: case Types.DOUBLE: return DataType.NUMBER;
            case Types.DATE: return DataType.DATE;
            case Types.TIMESTAMP: return DataType.DATETIME;
            default: return DataType.STRING;
        }
    }

    /** The java.sql type of the column's values. */
    public int getSqlType() {
        int i = typeIndex();
        return i < 0 ? Types.VARCHAR : SQL_TYPES[i];
    }

    /** The type name of the column's values (string, int, double, datetime, ...). */
    public String getDataTypeName() {
        int i = typeIndex();
        return i < 0 ? "string" : TYPE_NAMES[i];
    }
}
