package PrileZo;

/**
 * A query block whose FROM may join tables, as the join rules walk it.
 */
public interface JoinNode {
    NodeList<JoinClause> getJoins();
}
