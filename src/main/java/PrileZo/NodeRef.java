package PrileZo;

/**
 * A node the SOQL builder could not write, with how much of the tree around it is left out.
 */
public class NodeRef {
  /** DROP_FULL_NODE: the whole condition is left to the client. */
  public enum Mode {
    DROP_FULL_NODE
  }

  private final Object node;
  private final Mode mode;

  public NodeRef(Object node, Mode mode) {
    this.node = node;
    this.mode = mode;
  }

  public Object getNode() {
    return node;
  }

  public Mode getMode() {
    return mode;
  }
}
