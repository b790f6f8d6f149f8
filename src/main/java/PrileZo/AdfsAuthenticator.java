package PrileZo;

/**
 * Authenticates against ADFS with a username and password and returns the SAML assertion.
 */
public class AdfsAuthenticator implements IdpAuthenticator {

	/** Store the context for method scope. */
	private final ConnectionContext context;
	
	/** Store the username for the Idp. */
	private final String username;

	/** Store the password for the Idp. */
	private final String password;
	
	/** Store the base url of the Idp. */
	private final String idpBaseUrl;
	
	/** Additional relying party endpoint information. */
	private final String relyingParty;
	

	/**
	 * Configuration is resolved once, at construction. relyingParty is checked before any IdpUtils
	 * call, so a missing one fails without reading the configuration.
	 */
	public AdfsAuthenticator(ConnectionContext context, String relyingParty) throws CoreException {
		// Store reference to context and relying party.
		this.context = context;
		this.relyingParty = relyingParty;
		
		// If the relying party is empty, stop - that must be supplied.
		if (Strings.isNullOrEmpty(relyingParty)) {
			throw new AuthenticationException("[ADFS] Login failed: You must provide a relyingParty for authenticating with ADFS.");
		}
		
		IdpConfig idpConfig = IdpUtils.getConfig(context);		
		
		this.idpBaseUrl = IdpUtils.getIdpUrl(context, idpConfig, IdpType.ADFS);
		this.username = IdpUtils.getUsername(context, idpConfig);
		this.password = IdpUtils.getPassword(context, idpConfig);
	}
	
	@Override
	public String authenticate(ConnectionChannel channel) throws CoreException {
		// Both username and password empty is not supported.
		if (Strings.isNullOrEmpty(username)
				&& Strings.isNullOrEmpty(password)) {
			// Only the case where both are empty is rejected; if just one is empty, the form is
			// still posted.
			throw new CoreException(
				"CoreException",
				"ADFS without username/password was not supported on the platform.");
		}

		// Now fetch the XML SAML Assertion from the IDP.
		return fetchSamlAssertion();
	}
	
	/**
	 * Fetches an XML SAML Assertion given the Idp login name and password.
	 * @return the xml saml assertion
	 */
	private String fetchSamlAssertion() throws CoreException {
		// Make a Http request to the ADFS server.
		HttpRequest adfsRequest =
			HttpRequests.create(context);
		
		// The login travels in the form body rather than in request credentials. The Password
		// field is masked wherever masked parameters apply.
		adfsRequest.setCredentials(null);
		adfsRequest.setContentType("application/x-www-form-urlencoded");
		adfsRequest.setUrl(buildLoginUrl());
		// The assertion is read from the page where the redirects end, with cookies kept along the
		// way.
		adfsRequest.setFollowRedirects(true);
		adfsRequest.setStoreCookies(true);
		adfsRequest.getMaskedParameters().add("Password");

		FormBody body =
			new FormBody(adfsRequest, false);

		body.add("UserName", username);
		body.add("Password", password);
		body.add("AuthMethod", "FormsAuthentication");

		String samlResponse;
		try {
			// Send the form and get the response.
			samlResponse =
				new HttpSender().send(body);
		} finally {
			// dispose runs even when send throws.
			body.dispose();
		}

		// Parse out the SAML text assertion from the HTTP response.
		String sts = IdpUtils.extractSamlAssertion(samlResponse);

		// A null or empty assertion counts as a failed login.
		if (Strings.isNullOrEmpty(sts)) {
			throw new CoreException("", "Failed to parse SAML assertion response.");
		}
		
		// We have our assertion, return that.
		return sts;
	}
	
	/**
	 * Build the login URL
	 */
	private String buildLoginUrl() {
		// Only relyingParty is URL-encoded; idpBaseUrl is used as is, so a trailing slash on it
		// produces a double slash.
		return idpBaseUrl + "/adfs/ls/IdpInitiatedSignOn.aspx?loginToRp=" + Strings.urlEncode(relyingParty);
	}
	
}
