package PrileZo;

/**
 * A node the SOQL builder could not write, with how much of the tree around it is left out. The
 * errors list it goes into is only counted, so neither is read back.
 */
public class NodeRef {
    /** DROP_FULL_NODE: the whole condition is left to the client. */
    public enum Mode {
        DROP_FULL_NODE
    }

    public NodeRef(Object node, Mode mode) {
    }
}
