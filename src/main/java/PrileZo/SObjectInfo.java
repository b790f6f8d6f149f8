package PrileZo;

/**
 * A Salesforce object of describeGlobal, with its attributes.
 */
public class SObjectInfo extends TableInfo {
    public SObjectInfo(String name) {
        super(name);
    }
}
