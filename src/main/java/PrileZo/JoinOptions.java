package PrileZo;

/**
 * The options a join cursor runs with; as its progress tracker it stops the join when the
 * thread running the statement is interrupted.
 */
public class JoinOptions implements ProgressTracker {
    @Override
    public void checkpoint() throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new QueryException("", "The query was interrupted.");
    }
}
