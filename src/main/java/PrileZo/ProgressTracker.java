package PrileZo;

/**
 * What a join cursor reports each row it joins to; it may stop the join.
 */
public interface ProgressTracker {
    void checkpoint() throws Exception;
}
