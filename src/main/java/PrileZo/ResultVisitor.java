package PrileZo;

/**
 * Takes each result of a function invoked for it.
 */
public interface ResultVisitor {
    void visitResult(FunctionResult result) throws FunctionException;
}
