package PrileZo;

/**
 * The context of a script's operation as a procedure's operation sees it: it can run a further
 * operation whose rows go to a listener, one record at a time.
 */
public abstract class ScriptContext extends ExecutionContext {
    public ScriptContext(SalesforceConnection connection) {
        super(connection);
    }

    /** Runs the operation on the input; each row it gives goes to the listener. */
    public abstract void runWithCallback(RequestOperation function, ValueSet input, RecordListener listener) throws FunctionException;
}
