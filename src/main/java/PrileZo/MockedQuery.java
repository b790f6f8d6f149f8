package PrileZo;

/**
 * A row source that stands for a part of a query pushed to the provider; a direct one is opened
 * like any pushed query.
 */
public interface MockedQuery {
    boolean isDirect();
}
