package PrileZo;

/**
 * What a function of the AggregateFunction framework is computed in: the connection's scope.
 */
public class FunctionContext {
  private final Scope scope;

  public FunctionContext(Scope scope) {
    this.scope = scope;
  }

  public Scope getScope() {
    return scope;
  }
}
