/*
 * Encodes and decodes a DER SEQUENCE (tag 0x30) of element r then s; decode returns the offset
 * where the first failing element stopped, and only calls finishDecode when both decoded.
 */
package PrileZo;

class DerSequence extends Asn1Element {
  SignatureRElement r = new SignatureRElement();
  SignatureSElement s = new SignatureSElement();
 @Override
	public void encode(DerOutputStream aOut) throws KeyStoreException {
		DerOutputStream ostr = new DerOutputStream();

		r.encode(ostr);
		s.encode(ostr);
		ostr.wrapInTag(tag);

		aOut.write(ostr.toByteArray());

	}

  public DerSequence() {
    tag = 0x30;
  }
  @Override
  protected int decodeContent(byte[] aBuf, int aStart) {
    int n = r.decode(aBuf, aStart);

    if (!r.decoded) {
      return n;
    }

    n = s.decode(aBuf, n);

    if (!s.decoded) {
      return n;
    }

    return finishDecode(aBuf, n);
  }
}
