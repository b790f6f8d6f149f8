package PrileZo;

/**
 * Two queries joined by a set operator (UNION): the rules rewrite both sides.
 */
public abstract class CompoundRowSource extends AbstractRowSource {
    protected CompoundRowSource() {
        super(null);
    }

    public abstract AbstractRowSource getLeft();

    public abstract AbstractRowSource getRight();
}
