/*
 * Plain mutable holder for a field's name, description, value, type and length.
 */
package PrileZo;

class FieldDescriptor
{
  public String name = null;

  public String description = null;

  public String value;

  public String type;

  public int length;
}
