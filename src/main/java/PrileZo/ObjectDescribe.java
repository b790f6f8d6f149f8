package PrileZo;

/**
 * The columns of a Salesforce object, as the SOQL builder reads them.
 */
public class ObjectDescribe extends ColumnSet {
    public ObjectDescribe(String entityName) {
        super(entityName);
    }
}
