package PrileZo;

/**
 * An option as a list of options describes it: name, code, length, kind, and whether it is
 * shown.
 */
public interface OptionDescriptor {
    boolean isVisible();

    boolean isHidden();

    String getName();

    int getCode();

    int getKind();

    int getLength();

    boolean isDeprecated();
}
