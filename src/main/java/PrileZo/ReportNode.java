package PrileZo;

import java.util.List;

/**
 * A node of a report tree a walker visits: a parent of elements, or a leaf a handler takes.
 */
public interface ReportNode {
    /** The children; null for a leaf. */
    List<ReportElement> getChildren();

    ReportNode getParent();

    void attach(ReportElement child, NodeHandler handler);
}
