package PrileZo;

/**
 * The operators of a comparison, with their SQL text.
 */
public enum Operator {
    EQUAL("="), NOT_EQUAL("!="), LESS("<"), LESS_EQUAL("<="), GREATER(">"), GREATER_EQUAL(">="), LIKE("LIKE"),
    IN("IN"), NOT_IN("NOT IN"), IS("IS"), IS_NOT("IS NOT");

    private static final String NEGATED = "NOT_EQUAL EQUAL GREATER_EQUAL GREATER LESS_EQUAL LESS LIKE NOT_IN IN IS_NOT IS";
    private static final String MIRRORED = "EQUAL NOT_EQUAL GREATER GREATER_EQUAL LESS LESS_EQUAL LIKE IN NOT_IN IS IS_NOT";
    private final String text;

    Operator(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** The operator of "NOT (a op b)". */
    public Operator negated() {
        return valueOf(NEGATED.split(" ")[ordinal()]);
    }

    /** The operator of "b op a" for "a op b". */
    public Operator mirrored() {
        return valueOf(MIRRORED.split(" ")[ordinal()]);
    }

    /** The operator written as the text ("<>" is NOT_EQUAL); null when there is none. */
    public static Operator fromText(String text) {
        if ("<>".equals(text)) return NOT_EQUAL;
        for (Operator op : values()) {
            if (op.text.equalsIgnoreCase(text)) return op;
        }
        return null;
    }
}
