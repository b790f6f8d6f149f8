package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * The handlers a walker registered; a leaf is handled by the one registered first.
 */
public class HandlerResolver {
    private final List<NodeHandler> handlers = new ArrayList<NodeHandler>();

    public void register(NodeHandler handler) {
        if (!handlers.contains(handler)) handlers.add(handler);
    }

    public NodeHandler resolve(ReportNode node) {
        return handlers.isEmpty() ? null : handlers.get(0);
    }
}
