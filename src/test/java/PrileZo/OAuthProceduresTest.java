/*
 * Runs the OAuth web-server flow through the driver's procedures on one connection. It builds the
 * authorization URL, signs in on it over plain HTTP to get a code, exchanges the code for tokens
 * and refreshes the access token. It then checks that a reused code and an unknown refresh token
 * both fail. The code and tokens pass from each step to the next, so the steps have to run in this
 * order.
 */
package PrileZo;

import static PrileZo.BulkJobProceduresTest.error;
import static PrileZo.BulkJobProceduresTest.first;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

/** The OAuth procedures through the driver (issue 10): authorization URL, code and refresh grants. */
class OAuthProceduresTest extends StandInBase {

    @Test
    void theCodeOfTheAuthorizationUrlGivesTokensAndTheRefreshTokenAnAccessToken() throws Exception {
        // The client id and secret are set on the connection, and the procedure calls below pass
        // neither of them.
        try (Connection c = connect("OAuthClientId=3MVG9StandIn.Driver.ConsumerKey;OAuthClientSecret=DRIVER-SECRET-1"); Statement s = c.createStatement()) {
            String url = first(s, "EXEC GetOAuthAuthorizationURL State = 'x y'", "Url");
            // The state is form-encoded, its space becoming +, and the redirect URI is
            // localhost:33333 although the call gave none.
            assertEquals(standIn.getUrl() + "/services/oauth2/authorize?response_type=code&client_id=3MVG9StandIn.Driver.ConsumerKey"
                    + "&redirect_uri=http%3A%2F%2Flocalhost%3A33333&state=x+y", url);
            // the user signs in on the page of the URL, which sends the browser to the callback with the code
            HttpResponse<String> signIn = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("username=admin%40example.com&pw=Secret%231"))
                    .build(), HttpResponse.BodyHandlers.ofString());
            // The code is cut out of the redirect's Location header. If there is no Location, get
            // throws and the test fails.
            String code = signIn.headers().firstValue("Location").get().replaceAll(".*code=([^&]*).*", "$1");

            String[] tokens = first(s, "EXEC GetOAuthAccessToken Verifier = '" + code + "'", "OAuthServerUrl", "Instance_Url", "OAuthAccessToken", "OAuthRefreshToken").split("\\|");
            assertEquals(standIn.getUrl() + "|" + standIn.getUrl(), tokens[0] + "|" + tokens[1]);
            // Exchanging the code also stores OAuthServerUrl on the connection itself.
            assertEquals(standIn.getUrl(), ((JdbcConnection) c).getSalesforceConnection().getProperty("OAuthServerUrl"));
            // The refreshed access token has to differ from the first one.
            assertNotEquals(tokens[2], first(s, "EXEC RefreshOAuthAccessToken OAuthRefreshToken = '" + tokens[3] + "'", "OAuthAccessToken"));
            // Exchanging a code a second time is refused, so each code works only once.
            assertEquals("[invalid_grant] invalid authorization code", error(s, "EXEC GetOAuthAccessToken Verifier = '" + code + "'"));
            assertEquals("[invalid_grant] expired access/refresh token", error(s, "EXEC RefreshOAuthAccessToken OAuthRefreshToken = 'nope'"));
        }
    }
}
