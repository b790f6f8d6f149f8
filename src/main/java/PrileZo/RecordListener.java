package PrileZo;

/**
 * Takes each record an operation run with ScriptContext.runWithCallback gives.
 */
public interface RecordListener {
    void collectRecord(ValueSet record) throws FunctionException;

    String getLabel();
}
