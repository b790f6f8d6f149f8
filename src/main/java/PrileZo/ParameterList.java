package PrileZo;

import java.util.ArrayList;

/**
 * The values of a statement's parameters, in order.
 */
public class ParameterList extends ArrayList<Object> {
}
