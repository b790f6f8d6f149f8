/*
 * Base for option descriptors that store a name, code, length and kind given once to the
 * constructor and return them unchanged. Every option built on it reports visible, not hidden and
 * not deprecated unless a subclass overrides those methods.
 */
package PrileZo;

abstract class AbstractNamedOption implements OptionDescriptor
{

  public AbstractNamedOption(String name, int code, int length, int kind)
  {
    this.name = name;
    this.code = code;
    this.length = length;
    this.kind = kind;
  }

  @Override
  public boolean isVisible()
  {
    return true;
  }

  @Override
  public boolean isHidden()
  {
    return false;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public int getCode()
  {
    return code;
  }

  @Override
  public int getKind()
  {
    return kind;
  }

  @Override
  public int getLength()
  {
    return length;
  }

  private final String name;
  private final int    code;
  private final int    length;
  private final int    kind;

  @Override
  public boolean isDeprecated()
  {
    return false;
  }
}
