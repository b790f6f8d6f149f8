package PrileZo;

/**
 * A function a FunctionExecutor runs: the statements on tables and the calls they make.
 */
public interface Executable {
    void execute(FunctionExecutor executor) throws FunctionException;

    /** The function's name in the log. */
    String getLabel();
}
