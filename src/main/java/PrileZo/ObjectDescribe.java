package PrileZo;

/**
 * The name the SOQL builder gives the columns of a Salesforce object.
 */
public class ObjectDescribe extends ColumnSet {
    public ObjectDescribe(String entityName) {
        super(entityName);
    }
}
