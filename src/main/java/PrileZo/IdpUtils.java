package PrileZo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the single sign-on settings of a connection and the SAML response of an IdP's page. */
public class IdpUtils {
    private static final Pattern SAML_RESPONSE = Pattern.compile(
        "name=\"SAMLResponse\"[^>]*?value=\"([^\"]*)\"|value=\"([^\"]*)\"[^>]*?name=\"SAMLResponse\"", Pattern.CASE_INSENSITIVE);

    public static IdpConfig getConfig(ConnectionContext context) throws CoreException {
        try {
            return new IdpConfig(context.getConnection().getProperty("SSOProperties"));
        } catch (Exception e) {
            throw new AuthenticationException("The SSOProperties cannot be read: " + Strings.getMessage(e));
        }
    }

    /** The IdP's address: SSOLoginURL, without a trailing slash. */
    public static String getIdpUrl(ConnectionContext context, IdpConfig config, IdpType type) throws CoreException {
        String url = context.getConnection().getProperty("SSOLoginURL");
        if (Strings.isNullOrEmpty(url)) {
            throw new AuthenticationException("[" + type + "] Login failed: SSOLoginURL must be set.");
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getUsername(ConnectionContext context, IdpConfig config) {
        return config.get("User");
    }

    public static String getPassword(ConnectionContext context, IdpConfig config) {
        return config.get("Password");
    }

    /** The SAMLResponse field of the page's auto-post form (base64), or "" when there is none. */
    public static String extractSamlAssertion(String html) {
        Matcher m = SAML_RESPONSE.matcher(html == null ? "" : html);
        if (!m.find()) return "";
        return (m.group(1) != null ? m.group(1) : m.group(2)).replace("&#43;", "+").replace("&#x2B;", "+")
            .replace("&#61;", "=").replace("&#x3D;", "=").replace("&amp;", "&");
    }
}
