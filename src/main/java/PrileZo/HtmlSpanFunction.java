package PrileZo;

/**
 * Wraps the value in a span element whose style is the first parameter.
 */
public class HtmlSpanFunction extends AbstractFunction implements ScalarFunction
{
  @Override
  public String evaluate(String value, String[] args) throws FunctionException
  {
    // Only args[0] is used; further parameters are ignored.
    if (args.length < 1)
    {
      throw new FunctionException(Strings.getName(this), "You must set one parameter.");
    }

    return "<span style=\"" + args[0] + "\">" + value + "</span>";
  }

}
