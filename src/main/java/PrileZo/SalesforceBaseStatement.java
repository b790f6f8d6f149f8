/*
 * Declares a package-private subclass of BaseStatement with no members of its own.
 */
package PrileZo;

class SalesforceBaseStatement extends BaseStatement {
}
