package PrileZo;

/**
 * What result columns are resolved in: the columns a named type refers to, and whether the
 * statement is not prepared (its literals are taken as they are).
 */
public interface ResolveContext {
    boolean isUnprepared();

    ResolvedType lookupColumn(String name) throws Exception;
}
