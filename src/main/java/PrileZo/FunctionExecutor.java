package PrileZo;

import java.util.Hashtable;

/**
 * Runs a function as the operation a script calls (CREATE, ALTER and DROP TABLE), and the
 * functions it invokes in turn, each with its parameters, the variables they share and the
 * visitor its results go to. A function's error is the operation's, its code in brackets.
 */
public class FunctionExecutor implements RequestOperation {
    private final Executable function;
    private final Hashtable<String, String> parameters;
    private final ResultVisitor visitor;
    private final Hashtable<String, Object> variables;
    private StatementContext context;

    public FunctionExecutor(Executable function) {
        this(function, new Hashtable<String, String>(), null, new Hashtable<String, Object>());
    }

    private FunctionExecutor(Executable function, Hashtable<String, String> parameters, ResultVisitor visitor,
            Hashtable<String, Object> variables) {
        this.function = function;
        this.parameters = parameters;
        this.visitor = visitor;
        this.variables = variables;
    }

    @Override
    public void execute(StatementContext context) throws QueryException {
        this.context = context;
        try {
            run();
        } catch (QueryException e) {
            throw e;
        } catch (FunctionException e) {
            throw ProcedureCalls.fault(e);
        }
    }

    private void run() throws FunctionException {
        context.getConnection().log("Function " + function.getLabel(), 3);
        function.execute(this);
    }

    /** Runs the function with (a copy of) the parameters; its results go to the visitor. */
    public void invoke(Executable f, Hashtable<String, String> params, ResultVisitor resultVisitor) throws FunctionException {
        FunctionExecutor child = new FunctionExecutor(f, new Hashtable<String, String>(params), resultVisitor, variables);
        child.context = context;
        child.run();
    }

    public void invokeFunction(Executable f, Hashtable<String, String> params) throws FunctionException {
        invoke(f, params, null);
    }

    /** Hands a result to the visitor of the invocation. */
    public void addResult(FunctionResult result) throws FunctionException {
        if (visitor != null) visitor.visitResult(result);
    }

    public StatementContext getContext() {
        return context;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }
}
