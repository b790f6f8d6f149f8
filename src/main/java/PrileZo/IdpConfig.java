package PrileZo;

import java.util.Hashtable;

/** The SSOProperties of a connection ("Name=Value;..."), names case-insensitive. */
public class IdpConfig {
    private final Hashtable properties;

    IdpConfig(String ssoProperties) throws Exception {
        properties = ConnectionStringParser.parse(ssoProperties == null ? "" : ssoProperties);
    }

    public String get(String name) {
        Object value = properties.get(name.toLowerCase());
        return value == null ? "" : value.toString();
    }
}
