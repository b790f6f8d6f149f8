package PrileZo;

import java.util.Hashtable;

/** The SSOProperties of a connection ("Name=Value;..."), names case-insensitive. */
public class IdpConfig {
    private final Hashtable<String, Object> properties = new Hashtable<String, Object>();

    IdpConfig(String ssoProperties) throws Exception {
        Hashtable parsed = ConnectionStringParser.parse(ssoProperties == null ? "" : ssoProperties);
        for (Object name : parsed.keySet()) properties.put(name.toString().toLowerCase(), parsed.get(name));
    }

    public String get(String name) {
        Object value = properties.get(name.toLowerCase());
        return value == null ? "" : value.toString();
    }
}
