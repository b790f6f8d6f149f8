package PrileZo;

/**
 * A SELECT as the condition rules see it: its WHERE and HAVING, which they replace.
 */
public abstract class SelectRowSource extends RowSource {
    public abstract Criteria getHaving();

    public abstract void setHaving(Condition having);
}
