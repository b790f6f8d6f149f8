package PrileZo;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Key data that is specifically for use with elliptic curve keys.
 */
class EcKeyData extends KeyDataBase
{
	/** X-coodinate of the public EC point. Defaults to null,
	 * which indicates that the attribute is not present.
	 */
	public BigInteger pubX = null;

	/** Y-coodinate of the public EC point. Defaults to null,
	 * which indicates that the attribute is not present.
	 */
	public BigInteger pubY = null;

	/** The private value of the EC key. Defaults to null,
	 * which indicates that the attribute is not present.
	 */
	public BigInteger privateValue = null;

	/** The curve identifier of the key. Defaults to -1, an
	 * invalid identifier, to indicate that the attribute is not present.
	 */
	public int curveId = -1;

	/**
	 * Constructs an object by setting all fields to their default values.
	 */
	public EcKeyData() {
		keyType = 3;
	}

	/**
	 * Builds the public and private keys from whichever EC values
	 * are available.
	 *
	 * @param abbrev Not used.
	 * @throws KeyStoreException If the curve or the key values are
	 * missing or invalid.
	 */
	public void loadEcKeyData(String abbrev) throws KeyStoreException {

		// A curve is required, plus either both public coordinates or the private value. A public
		// key is only built when both coordinates are present.
		if (curveId == -1) {
			throw new KeyStoreException(280,
								 "EC key data contained no EC parameter.");
		}
		else if (((null == pubX) || (null == pubY)) && (null == privateValue)) {
			throw new KeyStoreException(280,
								 "EC key data contained no public or private values.");
		}

		try {
			final String oid = EcKeyPair.getCurveOidById(curveId);
			final ECParameterSpec spec = specForCurve(curveId);

			if ((pubX != null) && (pubY != null)) {
				publicKey = new EcPublicKey(pubX, pubY, spec, oid);
			}

			if (privateValue != null) {
				// The coordinates passed here may be null when only the private value is known.
				privateKey = new EcPrivateKey(privateValue, pubX, pubY, spec, oid);
			}

		}
		// CHECKSTYLE:OFF
		catch (Exception e) {
			throw new KeyStoreException(280,
										"Could not validate EC key data.");
		}
		// CHECKSTYLE:ON
	}

	/**
	 * Gets the number of bits in the encoded key.
	 *
	 * @return The number of bits in the key, or 0 if there
	 * is no curve.
	 */
	@Override
	public int getKeySize() {
		return (-1 != curveId) ? EcKeyPair.getFieldBitLength(curveId) : 0;
	}

	/**
	 * Gets the specification for the elliptic curve with the given id.
	 *
	 * @param curveId The curve identifier.
	 * @return The corresponding spec.
	 * @throws KeyStoreException If there was an error loading the spec.
	 */
	public static ECParameterSpec specForCurve(int curveId) {
		try {
			return buildCurveSpec(curveId);
		} catch (CurveException e) {
			// Curve lookup failures are rethrown as KeyStoreException 280 with the same message.
			throw new KeyStoreException(280,
					e.getMessage());
		}
	}

	/**
	 * Gets the definition for the elliptic curve identified by
	 * the given constant and builds the corresponding spec.
	 *
	 * @param curveId The curve identifier.
	 * @return The corresponding spec.
	 * @throws CurveException If the curve is not supported.
	 */
	public static ECParameterSpec buildCurveSpec(int curveId)
			throws CurveException {
		CurveDefinition def = CurveDefinition
				.find(EcKeyPair.toCurveIndex(curveId));
		if (def == null) {
			throw new CurveException(
					"Error decoding key: Unsupported EC curve.");
		}

		// The signum of 1 reads the bytes as an unsigned magnitude, so a leading 0xFF gives 255,
		// not -1. The curve seed is left null.
		EllipticCurve curve = new EllipticCurve(new ECFieldFp(new BigInteger(1,
				def.p)), new BigInteger(1, def.curveA), new BigInteger(1,
				def.curveB), null);
		return new ECParameterSpec(curve, new ECPoint(new BigInteger(1, def.gx),
				new BigInteger(1, def.gy)), new BigInteger(1, def.order),
				def.cofactor);
	}

	/**
	 * Simple static wrapper around EcKeyPair.curveIdFromName.
	 *
	 * @param curveName The name of the curve.
	 * @return The identifier of the curve.
	 */
	public static int curveIdFromName(String curveName) {
		return EcKeyPair.curveIdFromName(curveName);
	}

	/**
	 * Determines the curve the indicated spec describes.
	 *
	 * @param spec The curve specification.
	 * @return The identifier of the curve, or -1 if the spec is null.
	 */
	public static int curveIdOf(ECParameterSpec spec) {

		if (null == spec) {
			return -1;
		}

		// Assumes a prime field; a spec over a binary field fails this cast.
		ECFieldFp field = (ECFieldFp) spec.getCurve().getField();
		// toByteArray is two's complement and can add a leading zero byte, e.g. 255 becomes {0x00,
		// 0xFF}. The seed is passed, the cofactor is not.
		CurveDefinition def = new CurveDefinition(toBytes(field.getP()),
												  toBytes(spec.getCurve().getA()),
												  toBytes(spec.getCurve().getB()),
												  toBytes(spec.getGenerator().getAffineX()),
												  toBytes(spec.getGenerator().getAffineY()),
												  toBytes(spec.getOrder()),
												  spec.getCurve().getSeed());

		return EcKeyPair.toCurveId(def.getCurveIndex());
	}

	/**
	 * Converts a big integer to a byte array. If the integer is null,
	 * then the array is also null.
	 */
	protected static byte[] toBytes(BigInteger val) {
		return (null == val) ? null : val.toByteArray();
	}

}
