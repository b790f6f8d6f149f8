package PrileZo;

/**
 * The kinds of JOIN.
 */
public enum JoinType {
  NONE, INNER, LEFT, RIGHT, FULL, CROSS
}
