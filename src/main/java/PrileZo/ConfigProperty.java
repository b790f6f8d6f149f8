package PrileZo;

/**
 * One configuration setting handed to a component: "Name=Value" sets it, a bare "Name" asks for its
 * value.
 */
public class ConfigProperty {
    private final String name;
    private final String value;

    public ConfigProperty(String setting) {
        int eq = setting.indexOf('=');
        name = (eq < 0 ? setting : setting.substring(0, eq)).trim();
        value = eq < 0 ? null : setting.substring(eq + 1).trim();
    }

    public boolean is(String other) {
        return name.equalsIgnoreCase(other);
    }

    public boolean isQuery() {
        return value == null;
    }

    public String stringValue() {
        return value;
    }

    public boolean boolValue() {
        return Strings.parseBoolean(value, false);
    }

    public int intValue() {
        return Integer.parseInt(value);
    }

    public long longValue() {
        return Long.parseLong(value);
    }
}
