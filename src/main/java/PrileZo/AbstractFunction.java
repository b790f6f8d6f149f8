package PrileZo;

/**
 * The base of the scripts' functions. A function is known by its class name without "Function",
 * in lower case (Strings.getName): HtmlSpanFunction is htmlspan.
 */
public abstract class AbstractFunction {
}
