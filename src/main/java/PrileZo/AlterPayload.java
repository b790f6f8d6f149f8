package PrileZo;

/**
 * What an ALTER TABLE sends to Salesforce.
 */
public class AlterPayload {
}
