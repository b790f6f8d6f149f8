package PrileZo;

import java.util.List;

/**
 * The processor for nested joins.
 */
final class NestedJoinProcessor extends JoinProcessorBase {

	/**
	 * Constructs the processor.
	 *
	 * @param context The execution context.
	 * @param errors The error list.
	 */
	public NestedJoinProcessor(QueryContext context, List<Exception> errors) {
		super(JoinKind.NestedJoin, context, errors);
	}

	/**
	 * Processes the nested join.
	 * @param node The join node.
	 */
	@Override
	protected void processNode(JoinNode node) {
		// Each node is cast to AbstractRowSource and handled by a new step whose first argument is
		// null.
		new NestedJoinStep(null, errors).process((AbstractRowSource) node, context);
	}

	@Override
	protected boolean matchesNode(JoinNode node) {
		return isMatch(node);
	}

}
