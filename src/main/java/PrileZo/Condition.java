package PrileZo;

/**
 * An expression whose value is true or false: the conditions of WHERE, HAVING and ON.
 */
public abstract class Condition extends Expression {
}
