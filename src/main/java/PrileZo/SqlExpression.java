package PrileZo;

/**
 * An expression as a query node holds it (a bound of a row source): its constant value and a
 * copy of it. Expression is the one kind there is.
 */
public abstract class SqlExpression implements Cloneable {
    /** The value of the expression when it is constant; the null value otherwise. */
    public abstract Value getConstant();

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
