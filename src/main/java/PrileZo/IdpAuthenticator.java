package PrileZo;

/** Logs in at an identity provider and returns the SAML assertion it issues. */
public interface IdpAuthenticator {
    String authenticate(ConnectionChannel channel) throws CoreException;
}
