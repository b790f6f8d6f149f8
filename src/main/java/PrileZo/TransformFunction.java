/*
 * Parses the value in the default date setting, converts it to the setting built from args[0] and
 * args[1], then formats it. args[1], when present, is also given to parsing. A null, empty or
 * missing args[0] keeps the default as the target, and any failure becomes a FunctionException
 * carrying the message.
 */
package PrileZo;

/**
 * Converts a date value from the default setting to the one given by the parameters.
 */
public class TransformFunction extends AbstractFunction implements ScalarFunction
{
  @Override
  public String evaluate(String value, String[] args) throws FunctionException
  {
    try
    {
      DateTime date = DateTime.getDefault();
      String outputFormat = null;

      if (args != null)
      {
        if (args.length > 1)
        {
          outputFormat = args[1];
        }

        if (args.length > 0 && ! Strings.isNullOrEmpty(args[0]))
        {
          date = DateTime.create(args[0], outputFormat);
        }
      }

      return Strings.formatDate(Strings.parseDate(value, DateTime.getDefault(), outputFormat).convert(date));
    }
    catch (Exception e)
    {
      throw new FunctionException(Strings.getName(this), Strings.getMessage(e));
    }
  }

}
