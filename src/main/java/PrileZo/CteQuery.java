package PrileZo;

/**
 * A row source of a common table expression (WITH name AS ...): its name and whether it refers
 * to itself.
 */
public interface CteQuery {
    boolean isRecursive();

    String getCteName();
}
