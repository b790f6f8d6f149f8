package PrileZo;

/**
 * How a join processor joins: NestedJoin is the engine's own join of the rows of each table.
 */
public enum JoinKind {
    NestedJoin
}
