package PrileZo;

/**
 * A value given for a polymorphic reference: the field, its value, the relationship, the type of
 * the referred record and the external id field it is matched by.
 */
public class PolymorphicRelation {
    public String fieldName;
    public String fieldValue;
    public String relationshipName;
    public String typeValue;
    public String externalFieldValue;
}
