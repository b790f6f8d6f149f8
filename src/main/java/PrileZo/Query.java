package PrileZo;

/**
 * The tokens of a statement that the nodes of the engine's parser read themselves; SqlParser
 * reads the statements it builds on its own.
 */
public class Query {
}
