package PrileZo;

import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;

/**
 * The OAuth procedures of the connected app OAuthClientId (OAuthClientSecret) at the login server:
 * GetOAuthAuthorizationURL (operationname salesforceGetUserAuthorizationURL) gives the URL where
 * the user signs in and which redirects to the CallbackURL with a code; GetOAuthAccessToken
 * (salesforceAuth) trades that code (the Verifier), or the User and Password, for tokens;
 * RefreshOAuthAccessToken (salesforceRefreshSession) trades a refresh token for an access token.
 */
class OAuthOperations {
    private static String callback(StatementContext context) {
        return Strings.firstNonEmpty(context.getString("CallbackUrl"), context.getConnection().getProperty("CallbackURL"));
    }

    static void authorizationUrl(StatementContext context) throws QueryException {
        SalesforceConnection connection = context.getConnection();
        StringBuilder url = new StringBuilder(Strings.firstNonEmpty(connection.getProperty("OAuthAuthorizationURL"),
                connection.getLoginUrl() + "/services/oauth2/authorize"));
        url.append("?response_type=").append("implicit".equalsIgnoreCase(context.getString("Grant_Type")) ? "token" : "code")
                .append("&client_id=").append(Strings.urlEncode(connection.getProperty("OAuthClientId")))
                .append("&redirect_uri=").append(Strings.urlEncode(callback(context)));
        for (String name : new String[] { "Scope", "State" }) {
            String value = context.getString(name);
            if (!Strings.isNullOrEmpty(value)) url.append('&').append(name.toLowerCase()).append('=').append(Strings.urlEncode(value));
        }
        context.setOutput("Url", url.toString());
        context.commitRow();
    }

    /** The code grant with the Verifier (or OAuthVerifier); with GrantType PASSWORD, the user's password grant. */
    static void accessToken(StatementContext context) throws QueryException {
        SalesforceConnection connection = context.getConnection();
        if ("PASSWORD".equalsIgnoreCase(Strings.firstNonEmpty(context.getString("GrantType"), connection.getProperty("OAuthGrantType")))) {
            String password = Strings.firstNonEmpty(connection.getProperty("Password"), "") + Strings.firstNonEmpty(connection.getProperty("SecurityToken"), "");
            token(context, "grant_type=password&username=" + Strings.urlEncode(connection.getProperty("User")) + "&password=" + Strings.urlEncode(password));
            return;
        }
        String verifier = Strings.firstNonEmpty(context.getString("Verifier"), connection.getProperty("OAuthVerifier"));
        if (Strings.isNullOrEmpty(verifier)) {
            throw new ValidationException("The Verifier is required: the code that the authorization URL's sign-in gives to the callback URL.");
        }
        token(context, "grant_type=authorization_code&code=" + Strings.urlEncode(verifier) + "&redirect_uri=" + Strings.urlEncode(callback(context)));
    }

    static void refreshToken(StatementContext context) throws QueryException {
        token(context, "grant_type=refresh_token&refresh_token=" + Strings.urlEncode(context.getString("refresh_token")));
    }

    /**
     * Posts the grant with the app's credentials to the token endpoint (OAuthAccessTokenURL); the
     * row holds the answer's values and OAuthAccessToken, OAuthRefreshToken, OAuthServerUrl (the
     * instance URL) and ExpiresIn.
     */
    private static void token(StatementContext context, String grant) throws QueryException {
        SalesforceConnection connection = context.getConnection();
        String secret = connection.getProperty("OAuthClientSecret");
        String form = grant + "&client_id=" + Strings.urlEncode(connection.getProperty("OAuthClientId"))
                + (Strings.isNullOrEmpty(secret) ? "" : "&client_secret=" + Strings.urlEncode(secret));
        HttpRequest request = ProcedureCalls.request(connection, Strings.firstNonEmpty(connection.getProperty("OAuthAccessTokenURL"),
                connection.getLoginUrl() + "/services/oauth2/token"), "application/x-www-form-urlencoded", false);
        request.setAccept("application/json");
        JsonObject answer = ProcedureCalls.json(ProcedureCalls.send(request, "POST", form.getBytes(StandardCharsets.UTF_8), null, "UTF-8").getResponseText());
        ServiceRequest row = context.getRow();
        ProcedureCalls.put(row, answer);
        row.setValue("OAuthAccessToken", row.getValue("access_token"));
        row.setValue("OAuthRefreshToken", row.getValue("refresh_token"));
        row.setValue("OAuthServerUrl", row.getValue("instance_url"));
        row.setValue("ExpiresIn", row.getValue("expires_in"));
        context.commitRow();
    }
}
