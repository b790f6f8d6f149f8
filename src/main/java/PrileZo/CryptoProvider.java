package PrileZo;

/**
 * Provides a factory to create cryptographic classes.
 */
abstract class CryptoProvider {
	
	//**********************************************************************
	// Fields
	//**********************************************************************

	private static CryptoProvider instance = new DefaultCryptoProvider();
	

	/**
	 * Requires an accessible no-argument constructor; exceptions from it propagate.
	 */
	public static Object newInstance(Class classValue) throws Exception {
		return classValue.newInstance();
	}
	
	/**
	 * Activates FIPS-compliant mode for the cryptographic providers if true.
	 * @param inFipsMode a flag to specify FIPS mode.
	 */
	public static void useProvider(boolean inFipsMode) {
		// true selects type 2; false selects type 1, which falls through to the default. Type 3 is
		// never chosen here.
		setProvider(providerFor(inFipsMode ? 2 : 1));
	}
	
	/**
	* Retrieves a flag which indicates whether the default provider in use is FIPS-compliant or not.
	* @return true if the default provider is FIPS-compliant; otherwise, false.
	*/
	public static boolean isFipsCompliant() {
		// True only when the current instance is a FipsCryptoProvider.
		return (instance instanceof FipsCryptoProvider);
	}
	
	//**********************************************************************
	// Static Methods
	//**********************************************************************
	
	/**
	 * Sets the default crypto provider used to create new cryptographic classes.
	 * @param provider New cryptographic provider to use.
	 */
	public static void setProvider(Object provider) {
		
		// Objects of any other type, and null, leave the current instance unchanged.
		if (provider instanceof CryptoProvider) {
			instance = (CryptoProvider)provider;
		} else if (provider instanceof String) {
			String name = (String)provider;
	
			// An empty name or the built-in default name restores DefaultCryptoProvider. If
			// NamedCryptoProvider fails, the error becomes KeyStoreException code 202 and the
			// instance stays as it was.
			if (name == null ||
			    name.length() == 0 ||
			    CharsetUtils.equalsIgnoreCase(
				    name,
					"/n software Default Crypto Provider")) {
				
				instance = new DefaultCryptoProvider();
			} else {
				try {
					instance = new NamedCryptoProvider(name);
				} catch (Exception exception) {
					throw new KeyStoreException(
						exception,
						202,
						"Could not set default crypto provider: " +
						KeyStoreException.describe(exception));
				}
			}
		}
	}	
	/**
	 * Gets the current crypto provider used to build new cryptographic classes.
	 */
	public static CryptoProvider getProvider() {
		return instance;
	}
	
	/**
	 * Constructor for new instances.
	 * @param providerType 2 for the FIPS provider, 3 for the alternate provider, otherwise the default provider.
	 * @return Instance of a CryptoProvider suitable for creating crypto classes.
	 */
	public static CryptoProvider providerFor(int providerType) {
		// Any value other than 2 or 3, including 1, gives the default provider.
		if (2 == providerType) {
			return new FipsCryptoProvider();
		} else if (3 == providerType) {
			return new AlternateCryptoProvider();
		} else {
			return new DefaultCryptoProvider();
		}
	}
	
	//**********************************************************************
	// Abstract Members
	//**********************************************************************
	
	/**
	 * Gets the name of this crypto provider.
	 */
	public abstract String getName();
	public abstract CryptoCipher createCipher(String name) throws CryptoException;
	public abstract CryptoHash createHash(String algorithm) throws CryptoException;
	public abstract CryptoHash createHmac(String algorithm) throws CryptoException;
	public abstract CryptoKeyStore createKeyStore(String storeType) throws CryptoException;
	public abstract CryptoRandom createRandom(String name) throws CryptoException;
	public abstract CryptoSignature createSignature(String algorithm) throws CryptoException;
}
