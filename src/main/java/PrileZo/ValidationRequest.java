package PrileZo;

/**
 * A request to check a query, and its answer (the status). The level and the two further
 * arguments are not used.
 */
public class ValidationRequest {
    private final SubqueryInput input;
    private ValidationStatus status;

    public ValidationRequest(SubqueryInput input, int level, Object options, Object listener) {
        this.input = input;
    }

    public SubqueryInput getInput() {
        return input;
    }

    public ValidationStatus getStatus() {
        return status;
    }

    public void setStatus(ValidationStatus status) {
        this.status = status;
    }
}
