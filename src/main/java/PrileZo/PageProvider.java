package PrileZo;

/**
 * Takes the link of the page that follows the one being read; the statement runs again with it as
 * its rows@next.
 */
public interface PageProvider {
    void setNextPageLink(String link);
}
