/*
 * Builds and signs JWT bearer assertions from an OAuthConfig and returns the compact form
 * header.claims.signature. One of the two static factories creates an instance around the config
 * and runs one signing flow. The key comes either from a key store path or from raw key bytes.
 * Each flow checks the key settings, builds the header and claims JSON by hand, base64url-encodes
 * both, and signs the joined text. Only the algorithm names RS256/RS384/RS512 and
 * ES256/ES384/ES512 are accepted; each family has its own signer path. All failures surface as
 * FunctionException created or wrapped through OAuthErrors.
 */
package PrileZo;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stateless apart from the config, which every builder and signer reads; each factory call creates
 * a fresh instance, so no signing state carries over between assertions.
 */
public class JwtBearerAssertion
{
    /**
     * Read-only source of every JWT setting: algorithm, headers, claims, timing, and key store
     * parameters.
     */
    private OAuthConfig config;

    /**
     * Private so that the static factories are the only way to run a signing flow.
     */
    private JwtBearerAssertion(OAuthConfig config)
    {
        this.config = config;
    }

    /**
     * Loads the signing key from the store file named by the config's cert store path.
     */
    public static String createAssertion(OAuthConfig config) throws FunctionException
    {
        JwtBearerAssertion jwtBearerAssertion = new JwtBearerAssertion(config);
        return jwtBearerAssertion.signJwt();
    }

    /**
     * Same as createAssertion, except the key material comes from keyBytes and the store path is
     * neither needed nor checked.
     */
    public static String createAssertionWithKey(OAuthConfig config, byte[] keyBytes) throws FunctionException
    {
        JwtBearerAssertion jwtBearerAssertion = new JwtBearerAssertion(config);
        return jwtBearerAssertion.signJwtWithKeyData(keyBytes);
    }

    /**
     * Signs the bytes-based RSA variant and returns the raw signature bytes, which the caller
     * base64url-encodes. The hash id is 2, 3 or 4 for RS256, RS384 or RS512; any other name leaves
     * it unset, but signJwtWithKeyData only calls here with one of those three.
     */
    private byte[] signRsaBytes(String dataToSign, int certType, byte[] keyBytes, String keyStorePassword, String certAlias, String alg) throws FunctionException
    {
        try
        {
            RsaSigner rsaSigner = new RsaSigner(null, new Object());

            if (alg.equals("RS256"))
            {
                rsaSigner.setHashAlgorithm(2);
            } else if (alg.equals("RS384"))
            {
                rsaSigner.setHashAlgorithm(3);
            } else if (alg.equals("RS512"))
            {
                rsaSigner.setHashAlgorithm(4);
            }

            // Without a store password the key is loaded through the internal security API
            if (Strings.isNullOrEmpty(keyStorePassword))
            {
                // An empty password is passed as "" together with the config string; a non-empty
                // password goes through the plain overload unchanged.
                rsaSigner.setKeyFromBytesWithConfig(certType, keyBytes, "", certAlias, "UseInternalSecurityAPI=true");
            } else
            {
                rsaSigner.setKeyFromBytes(certType, keyBytes, keyStorePassword, certAlias);
            }

            // The hash and the key must be configured before the data is set and sign() runs;
            // getSignature is read only after sign().
            rsaSigner.setData(dataToSign);
            rsaSigner.sign();
            return rsaSigner.getSignature();
        } catch (Exception ex)
        {
            // Any exception from key loading or signing is rethrown as an OAuthException whose
            // message carries the original exception's message.
            throw OAuthErrors.wrap(ex, "OAuthException",
                    "Could not sign the JWT assertion: {0}", new Object[]
                            { Strings.getExceptionMessage(ex) });
        }
    }

    /**
     * Same as signRsaBytes, but the key is read from the store at keystorePath rather than from
     * memory.
     */
    private byte[] signRsa(String dataToSign, int certType, String keystorePath, String keyStorePassword, String certAlias, String alg) throws FunctionException
    {
        try
        {
            RsaSigner rsaSigner = new RsaSigner(null, new Object());

            if (alg.equals("RS256"))
            {
                rsaSigner.setHashAlgorithm(2);
            } else if (alg.equals("RS384"))
            {
                rsaSigner.setHashAlgorithm(3);
            } else if (alg.equals("RS512"))
            {
                rsaSigner.setHashAlgorithm(4);
            }

            // Without a store password the key is loaded through the internal security API
            if (Strings.isNullOrEmpty(keyStorePassword))
            {
                rsaSigner.setKeyFromStoreWithConfig(certType, keystorePath, "", certAlias, "UseInternalSecurityAPI=true");
            } else
            {
                rsaSigner.setKeyFromStore(certType, keystorePath, keyStorePassword, certAlias);
            }

            rsaSigner.setData(dataToSign);
            rsaSigner.sign();
            return rsaSigner.getSignature();
        } catch (Exception ex)
        {
            throw OAuthErrors.wrap(ex, "OAuthException",
                    "Could not sign the JWT assertion: {0}", new Object[]
                            { Strings.getExceptionMessage(ex) });
        }
    }

    /**
     * EC signing takes two objects: EcKeyStore loads the key, and only its private key is handed
     * to EcSigner. The hash id again maps ES256/ES384/ES512 to 2/3/4.
     */
    private byte[] signEcBytes(String dataToSign, int certType, byte[] keyBytes, String keyStorePassword, String certAlias, String alg) throws FunctionException
    {
        try
        {
            // The key is loaded before the signer exists, so a bad store or alias fails before any
            // hashing setup.
            EcKeyStore ecKeyStore = new EcKeyStore();

            if (Strings.isNullOrEmpty(keyStorePassword))
            {
                ecKeyStore.setKeyFromBytesWithConfig(certType, keyBytes, "", certAlias, "UseInternalSecurityAPI=true");
            } else
            {
                ecKeyStore.setKeyFromBytes(certType, keyBytes, keyStorePassword, certAlias);
            }

            EcSigner ecSigner = new EcSigner();

            if (alg.equals("ES256"))
            {
                ecSigner.setHashAlgorithm(2);
            } else if (alg.equals("ES384"))
            {
                ecSigner.setHashAlgorithm(3);
            } else if (alg.equals("ES512"))
            {
                ecSigner.setHashAlgorithm(4);
            }

            // setPrivateKey must come before sign(); the signer gets only the private key, not the
            // store.
            ecSigner.setPrivateKey(ecKeyStore.getPrivateKey());

            ecSigner.setData(dataToSign);
            ecSigner.sign();

            return ecSigner.getSignature();
        } catch (Exception ex)
        {
            throw OAuthErrors.wrap(ex, "OAuthException",
                    "Could not sign the JWT assertion: {0}", new Object[]
                            { Strings.getExceptionMessage(ex) });
        }
    }

    /**
     * Store-path twin of signEcBytes; the password fallback and the hash mapping are the same.
     */
    private byte[] signEc(String dataToSign, int certType, String keystorePath, String keyStorePassword, String certAlias, String alg) throws FunctionException
    {
        try
        {
            EcKeyStore ecKeyStore = new EcKeyStore();

            if (Strings.isNullOrEmpty(keyStorePassword))
            {
                ecKeyStore.setKeyFromStoreWithConfig(certType, keystorePath, "", certAlias, "UseInternalSecurityAPI=true");
            } else
            {
                ecKeyStore.setKeyFromStore(certType, keystorePath, keyStorePassword, certAlias);
            }

            EcSigner ecSigner = new EcSigner();

            if (alg.equals("ES256"))
            {
                ecSigner.setHashAlgorithm(2);
            } else if (alg.equals("ES384"))
            {
                ecSigner.setHashAlgorithm(3);
            } else if (alg.equals("ES512"))
            {
                ecSigner.setHashAlgorithm(4);
            }

            ecSigner.setPrivateKey(ecKeyStore.getPrivateKey());

            ecSigner.setData(dataToSign);
            ecSigner.sign();

            return ecSigner.getSignature();
        } catch (Exception ex)
        {
            throw OAuthErrors.wrap(ex, "OAuthException",
                    "Could not sign the JWT assertion: {0}", new Object[]
                            { Strings.getExceptionMessage(ex) });
        }
    }

    /**
     * Produces the JOSE header as JSON, for example {"typ":"JWT","alg":"RS256"} with no extra
     * headers. typ and alg always come first; extra headers follow in Hashtable enumeration order,
     * which is not insertion order.
     */
    private String buildHeader() throws FunctionException
    {
        Object value;
        StringBuilder sb = new StringBuilder();
        openObject(sb);

        appendField(sb, "typ", "JWT");
        appendField(sb, "alg", config.getJwtAlgorithm());
        // Each extra header goes through appendField, so null or empty-string values are dropped,
        // not written.
        Hashtable hashtable = config.getJwtHeaders();
        for (Enumeration<?> e = hashtable.keys(); e.hasMoreElements();)
        {
            String key = e.nextElement().toString();
            value = hashtable.get(key);
            appendField(sb, key, value);
        }

        closeObject(sb);

        return sb.toString();
    }

    /**
     * Produces the claims JSON. The order is scope, aud, iss, iat, exp, sub, then the custom
     * claims. Scope, aud and sub are left out when empty. The issuer is required, and its absence
     * throws before anything is written.
     */
    private String buildClaims() throws FunctionException
    {
        StringBuilder sb = new StringBuilder();
        openObject(sb);

        int expSeconds = config.getJwtExpiration();

        // Current time in whole seconds since the epoch. A positive configured timestamp replaces
        // it, which fixes iat and exp.
        long tsNow = Strings.now().getTime() / 1000;
        if (config.getJwtTimestamp() > 0)
            tsNow = config.getJwtTimestamp();

        // Only the issuer is checked here, even though the message names three properties.
        if (Strings.isNullOrEmpty(config.getJwtIssuer()))
        {
            throw OAuthErrors.create("OAuthException",
                    "The OAuth JWT Issuer, OAuth JWT Scope, OAuth JWT Audience properties must be specified.", new Object[]
                            {});
        }

        if (!Strings.isNullOrEmpty(config.getJwtScope()))
        {
            appendField(sb, "scope", config.getJwtScope());
        }

        if (!Strings.isNullOrEmpty(config.getJwtAudience()))
        {
            appendField(sb, "aud", config.getJwtAudience());
        }

        long tsIat = tsNow;
        // Example: a tsNow of 1000 and an expiration of 3600 give iat=1000 and exp=4600.
        long tsExp = tsNow + expSeconds;

        // Configured settings may override the computed timestamps
        if (config.getSettings() != null)
        {
            // The OAuthJWTIssuedAt and OAuthJWTExpiration settings replace the computed values;
            // the computed value is the fallback passed to parseLong.
            tsIat = Strings.parseLong(config.getSettings().getProperty("OAuthJWTIssuedAt"), tsIat);
            tsExp = Strings.parseLong(config.getSettings().getProperty("OAuthJWTExpiration"), tsExp);
        }

        appendField(sb, "iss", config.getJwtIssuer());
        appendField(sb, "iat", tsIat);
        appendField(sb, "exp", tsExp);
        appendField(sb, "sub", config.getJwtSubject());

        // Custom claims are appended last, so one reusing a standard name such as iss shows up as
        // a second key in the JSON.
        Hashtable hashtable = config.getJwtClaims();
        for (Enumeration<?> e = hashtable.keys(); e.hasMoreElements();)
        {
            String key = e.nextElement().toString();
            Object value = hashtable.get(key);
            appendField(sb, key, value);
        }

        closeObject(sb);

        return sb.toString();
    }

    /**
     * Starts a JSON object; closeObject finishes it after fields have been appended.
     */
    private void openObject(StringBuilder sb)
    {
        sb.append("{");
    }

    /**
     * Appends "name":value, followed by a trailing comma that closeObject later trims. Strings are
     * quoted; Booleans are lowercased, e.g. TRUE becomes true; other types, such as Long 4600, are
     * written unquoted via toString. Only the value goes through Strings.escape; the name is
     * inserted as given.
     */
    private void appendField(StringBuilder sb, String fieldName, Object fieldValue)
    {
        // Null values and empty strings produce no output at all, not even the field name.
        if (fieldValue == null)
            return;

        if (fieldValue instanceof String)
        {
            if (Strings.isNullOrEmpty(fieldValue.toString()))
                return;
        }

        sb.append("\"" + fieldName + "\":");

        if (fieldValue instanceof String)
        {
            sb.append("\"");
        }

        // Booleans are lowercased so that Boolean.toString output matches JSON literals whatever
        // its case.
        if (fieldValue instanceof Boolean)
        {
            sb.append(Strings.escape(fieldValue.toString().toLowerCase(), false));
        } else
        {
            sb.append(Strings.escape(fieldValue.toString(), false));
        }

        if (fieldValue instanceof String)
        {
            sb.append("\"");
        }

        // The comma is always added, so the builder never has to know whether another field
        // follows.
        sb.append(",");
    }

    /**
     * Finishes an object started by openObject. Example: {"iss":"a", becomes {"iss":"a"}. With no
     * fields the builder holds only {, so the result is {}. It edits sb in place, and callers read
     * the result from sb.
     */
    private String closeObject(StringBuilder sb)
    {
        // Removes only the last comma that appendField left behind.
        if (sb.substring(sb.length() - 1).equals(","))
        {
            sb.delete(sb.length() - 1, sb.length());
        }

        // Guards against adding a second closing brace if the object was already closed.
        if (!sb.substring(sb.length() - 1).equals("}"))
        {
            sb.append("}");
        }

        return sb.toString();
    }

    /**
     * Key store flow. The cert type must be positive, and the store path and alias non-empty; the
     * password may be empty and then goes through the internal security API. The header and claims
     * are built and encoded before the algorithm is checked, so a missing issuer is reported ahead
     * of an unknown algorithm.
     */
    private String signJwt() throws FunctionException
    {
        int certType = config.getJwtCertType();

        String keystorePath = config.getJwtCertStore();

        String keyStorePassword = config.getJwtCertStorePassword();

        String certAlias = config.getJwtCertAlias();

        String alg = config.getJwtAlgorithm();

        if (certType <= 0)
        {
            throw OAuthErrors.create("OAuthException",
                    "The OAuthJWTCertType must be specified.", new Object[]
                            {});
        }

        // The message also lists password and scope, but only the path and the alias are tested
        // here.
        if ((Strings.isNullOrEmpty(keystorePath)) || (Strings.isNullOrEmpty(certAlias)))
        {
            throw OAuthErrors.create("OAuthException",
                    "The OAuth JWT Store Path, OAuth JWT Store Password, OAuth JWT Scope properties must be specified.", new Object[]
                            {});
        }

        // The signing input is base64url(header) + "." + base64url(claims), exactly as it appears
        // in the returned token.
        String h = buildHeader();
        h = Strings.base64UrlEncode(h);

        String c = buildClaims();
        c = Strings.base64UrlEncode(c);

        String encodedSignature = "";
        String[] rsaAlgorithms = new String[3];
        rsaAlgorithms[0] = "RS256";
        rsaAlgorithms[1] = "RS384";
        rsaAlgorithms[2] = "RS512";
        // A null or empty algorithm makes both flags false and ends in the unknown-algorithm
        // error.
        boolean isRsa = (!Strings.isNullOrEmpty(alg)) && (Strings.contains(rsaAlgorithms, alg));

        String[] ecAlgorithms = new String[3];
        ecAlgorithms[0] = "ES256";
        ecAlgorithms[1] = "ES384";
        ecAlgorithms[2] = "ES512";
        boolean isEc = (!Strings.isNullOrEmpty(alg)) && (Strings.contains(ecAlgorithms, alg));

        if (isRsa)
        {
            byte[] signature = signRsa(h + "." + c, certType, keystorePath, keyStorePassword, certAlias, alg);
            encodedSignature = Strings.base64UrlEncodeBytes(signature);
        } else if (isEc)
        {
            byte[] signature = signEc(h + "." + c, certType, keystorePath, keyStorePassword, certAlias, alg);
            encodedSignature = Strings.base64UrlEncodeBytes(signature);
        } else
        {
            throw OAuthErrors.create("OAuthException",
                    "Unknown JWT signature algorithm.", new Object[]
                            {});
        }

        // Compact JWT: three base64url parts joined by dots.
        return h + "." + c + "." + encodedSignature;
    }

    /**
     * Same flow as signJwt, except a non-null keyBytes replaces the non-empty store path
     * requirement. An empty array passes this check and is left to the signer to reject.
     */
    private String signJwtWithKeyData(byte[] keyBytes) throws FunctionException
    {
        int certType = config.getJwtCertType();

        String keyStorePassword = config.getJwtCertStorePassword();

        String certAlias = config.getJwtCertAlias();

        String alg = config.getJwtAlgorithm();

        if (certType <= 0)
        {
            throw OAuthErrors.create("OAuthException",
                    "The OAuthJWTCertType must be specified.", new Object[]
                            {});
        }

        // The alias is still required even though the key comes from memory.
        if (keyBytes == null || (Strings.isNullOrEmpty(certAlias)))
        {
            throw OAuthErrors.create("OAuthException",
                    "The OAuth JWT Store Path, OAuth JWT Store Password, OAuth JWT Scope properties must be specified.", new Object[]
                            {});
        }

        String h = buildHeader();
        h = Strings.base64UrlEncode(h);

        String c = buildClaims();
        c = Strings.base64UrlEncode(c);

        String encodedSignature = "";
        String[] rsaAlgorithms = new String[3];
        rsaAlgorithms[0] = "RS256";
        rsaAlgorithms[1] = "RS384";
        rsaAlgorithms[2] = "RS512";
        boolean isRsa = (!Strings.isNullOrEmpty(alg)) && (Strings.contains(rsaAlgorithms, alg));

        String[] ecAlgorithms = new String[3];
        ecAlgorithms[0] = "ES256";
        ecAlgorithms[1] = "ES384";
        ecAlgorithms[2] = "ES512";
        boolean isEc = (!Strings.isNullOrEmpty(alg)) && (Strings.contains(ecAlgorithms, alg));

        if (isRsa)
        {
            // The bytes variants take the same password, alias and cert type rules as the
            // store-based signers.
            byte[] signature = signRsaBytes(h + "." + c, certType, keyBytes, keyStorePassword, certAlias, alg);
            encodedSignature = Strings.base64UrlEncodeBytes(signature);
        } else if (isEc)
        {
            byte[] signature = signEcBytes(h + "." + c, certType, keyBytes, keyStorePassword, certAlias, alg);
            encodedSignature = Strings.base64UrlEncodeBytes(signature);
        } else
        {
            throw OAuthErrors.create("OAuthException",
                    "Unknown JWT signature algorithm.", new Object[]
                            {});
        }

        return h + "." + c + "." + encodedSignature;
    }

}
