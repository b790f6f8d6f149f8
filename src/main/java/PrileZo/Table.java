package PrileZo;

/**
 * The dialect handle the nodes of a statement are built with (the engine's parser gives it); the
 * statements of SqlParser are built without one.
 */
public class Table {
}
