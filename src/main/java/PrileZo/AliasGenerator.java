package PrileZo;

/**
 * The name of an aggregate's result column without an alias: the function's name.
 */
public final class AliasGenerator {
    private AliasGenerator() {
    }

    public static String generate(FunctionCall call) {
        return call.getName();
    }
}
