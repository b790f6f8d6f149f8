package PrileZo;

import java.util.List;

/**
 * Walks nodes and dispatches them to the registered handlers.
 */
public class TreeWalker {
	
	//=======================================================================
	// Fields
	//-----------------------------------------------------------------------
	    
    /** Stores the handlers being walked. */
    private List<NodeHandler> nodes;
    
    /** Resolves which handler will handle a node. */
    private HandlerResolver resolver;
	    
    
	//=======================================================================
	// Constructor
	//-----------------------------------------------------------------------

	/**
	 * Initializes the walker with the given handlers.
	 * @param nodes
	 */
	public TreeWalker(List<NodeHandler> nodes) {
		// The list is kept, not copied, so later changes to it affect walking.
		this.nodes = nodes;
	}
	
    
	//=======================================================================
	// Private Methods
	//-----------------------------------------------------------------------

	private void visitNode(ReportNode node) throws Exception {

		// Nodes with a child list are only descended into; handlers are resolved only for nodes
		// whose children are null.
		if (node.getChildren() != null) {
			List<ReportElement> nodes =
				node.getChildren();
			
			for (ReportElement child : nodes) {
				visitNode(child);
			}
		} else {
			// resolver is created in visitAll or visitAllWith, so one of them must run before
			// visitList.
			NodeHandler handler = resolver.resolve(node);
			
			if (handler != null) {
				// A resolved node is attached only if it has a parent and is a ReportElement.
				if (node.getParent() != null
				    && node instanceof ReportElement) {
					
					node.getParent().attach((ReportElement)node, handler);
				}
			}
		}
	}
    
    
	//=======================================================================
	// Public Methods
	//-----------------------------------------------------------------------

	/**
	 * Registers and initializes every handler using the given context.
	 * @param context
	 */
	public void visitAll(ReportContext context) throws Exception {
		if (resolver ==  null) {
    		 resolver =
    			new HandlerResolver();
		}
		 
		// Each handler is registered before it is initialized; calling visitAll again re-registers
		// every handler.
		for (NodeHandler handler : nodes) {
			resolver.register(handler);

			handler.initialize(context);
		}
	
	}

	/**
	 * Passes the given row to every handler.
	 * @param row
	 */
	public void visitAllWith(DataRow row) throws Exception {	
		if (resolver ==  null) {
   		 resolver =
   			new HandlerResolver();
		}	    	    	
		
		// Handlers receive the row in list order, and an exception stops the remaining ones.
		for (NodeHandler handler : nodes) {
			handler.process(row);
		}
	}

	/**
	 * Visits the given list of nodes.
	 * @param nodes
	 */
	public void visitList(List<ReportNode> nodes) throws Exception {
	    for (int i=0; i<nodes.size(); i++) {
			visitNode(nodes.get(i));
		}
	}
	
	public List<NodeHandler> getNodes() {
		return nodes;
	}
	
}
