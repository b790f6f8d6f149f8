package PrileZo;

/**
 * The state store's entry of a download worker.
 */
public class WorkerState {
    public WorkerTask worker;
}
