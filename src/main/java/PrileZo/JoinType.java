package PrileZo;

/**
 * The kinds of JOIN; the engine also joins as LEFT_SEMI (rows of the left with a match) and
 * LEFT_ANTI (rows of the left without one).
 */
public enum JoinType {
    NONE, INNER, LEFT, RIGHT, FULL, CROSS, LEFT_SEMI, LEFT_ANTI
}
