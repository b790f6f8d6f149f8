package PrileZo;

/**
 * An element of a report tree under a parent node.
 */
public interface ReportElement extends ReportNode {
}
