package PrileZo;

import java.util.Vector;

/**
 * A record a RecordWriter renders: named fields, a field holding one value or several. The rows
 * and items of the scripts (ServiceRequest) are records.
 */
public interface Record {
    /** The names of the fields, those of one namespace prefix when given; indexed lists each value of a multi-valued field (x#1, x#2) rather than the field once. */
    Vector getFieldNames(String namespace, boolean indexed);

    /** The values of the field (all of a multi-valued one, or only its first); null when it has none. */
    Vector getValues(String name, boolean all);
}
