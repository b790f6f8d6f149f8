package PrileZo;

/**
 * A formatter of the scripts' values: [value | name(arg0, arg1)] gives evaluate(value, args).
 * ScriptInterpreter.FORMATTERS holds them by name.
 */
public interface ScalarFunction {
    String evaluate(String value, String[] args) throws FunctionException;
}
