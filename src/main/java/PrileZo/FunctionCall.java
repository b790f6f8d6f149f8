package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * A call of an aggregate as written: its name, arguments (children) and alias. Over a row it
 * has no value of its own.
 */
public class FunctionCall extends FunctionExpression {
    private final String explicitAlias;

    public FunctionCall(String name, List<Expression> arguments, String alias) {
        super(name, arguments);
        this.explicitAlias = alias;
    }

    public String getName() {
        return getFunctionName();
    }

    public String getExplicitAlias() {
        return explicitAlias != null ? explicitAlias : getAlias();
    }

    @Override
    public List<TreeNode> getChildren() {
        return new ArrayList<TreeNode>(getArguments());
    }

    @Override
    public Object evaluate(EvaluationContext context, Frame frame) {
        return null;
    }

    /** Its arguments are bound as the aggregate's own. */
    @Override
    public void initialize(Scope scope) {
    }
}
