/*
 * Adapts a CallbackTarget to the CertificateCallback interface through an anonymous
 * CertificateCallbackAdapter whose event methods forward to the target. Server and client
 * certificate events both reach the same verifyCertificate call, so the target cannot tell them
 * apart. Any Throwable raised while building the adapter makes the method return null, so callers
 * of wrap must handle a null result.
 */
package PrileZo;

/**
 * Wraps a callback target in a callback handler; returns null if the
 * wrapper cannot be created.
 */
class CallbackWrapper {

	public static CertificateCallback wrap(CallbackTarget callback, Object parent) {
		return createWrapper(callback, parent);
	}

	private static CertificateCallback createWrapper(final CallbackTarget callback, final Object parent) {
		try {
			// The target and parent are captured as final parameters, and every argument,
			// including the accept array, is passed on as is.
			return new CertificateCallbackAdapter(callback, parent) {
				@Override
				public void onServerCertificate(byte[] encodedCertificate, String hexThumbPrint, String hexPublicKeyHash, String hexTextSignature, boolean[] accept) {
					callback.verifyCertificate(encodedCertificate, hexThumbPrint, hexPublicKeyHash, hexTextSignature, accept);
				}

				@Override
				public void onClientCertificate(byte[] encodedCertificate, String hexThumbPrint, String hexPublicKeyHash, String hexTextSignature, boolean[] accept) {
					callback.verifyCertificate(encodedCertificate, hexThumbPrint, hexPublicKeyHash, hexTextSignature, accept);
				}

				@Override
				public void onStatus(String value) {						
					callback.reportStatus(value);					
				}
				@Override
				public void onError(KeyStoreException e, Object encodedCertificate, Object hexThumbPrint) {					
					callback.reportError(e, encodedCertificate, hexThumbPrint);					
				}
			};
		} catch (Throwable exception) {
			return null;
		}
	}

}
