package PrileZo;

/**
 * One config setting given as "Name", "Name[index]", "Name=value" or "Name[index]=value":
 * without a value it asks for the current value (a get), with one it sets it.
 */
public class ConfigRequest {
    private final String name;
    private final String value;
    private int index = -1;

    public ConfigRequest(String setting) {
        int eq = setting.indexOf('=');
        String key = (eq < 0 ? setting : setting.substring(0, eq)).trim();
        this.value = eq < 0 ? null : setting.substring(eq + 1);
        int bracket = key.indexOf('[');
        if (bracket > 0 && key.endsWith("]")) {
            this.index = Strings.parseInt(key.substring(bracket + 1, key.length() - 1), -1);
            key = key.substring(0, bracket);
        }

        this.name = key;
    }

    public boolean is(String settingName) {
        return this.name.equalsIgnoreCase(settingName);
    }

    public boolean isGet() {
        return this.value == null;
    }

    /**
     * The index in brackets, or -1 when none is given.
     */
    public int getIndex() {
        return this.index;
    }

    public String getName() {
        return this.name;
    }

    public String getString() {
        return this.value == null ? "" : this.value;
    }

    public boolean getBoolean() {
        return Strings.parseBoolean(this.value, false);
    }

    public int getInt() {
        return Strings.parseInt(this.value, 0);
    }

    public long getLong() {
        try {
            return Long.parseLong(this.getString().trim());
        } catch(NumberFormatException e) {
            return 0L;
        }
    }
}
