package PrileZo;

import java.util.Vector;

/** The attributes of a SafeBag (AttributeValue elements). */
class AttributeList {
    public Vector elements = new Vector();
}
