package PrileZo;

import java.util.Vector;

/**
 * The tokens of a JSON text in order: names, values and the marks "{", "[", ...
 */
public class TokenList extends Vector<String> {
}
