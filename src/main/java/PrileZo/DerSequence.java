package PrileZo;

class DerSequence extends Asn1Element {
  SignatureRElement tagField = new SignatureRElement();
  SignatureSElement lengthField = new SignatureSElement();
 @Override
	public void encode(DerOutputStream aOut) throws KeyStoreException {
		DerOutputStream ostr = new DerOutputStream();

		tagField.encode(ostr);
		lengthField.encode(ostr);
		ostr.wrapInTag(tag);

		aOut.write(ostr.toByteArray());

	}

  public DerSequence() {
    // 0x30 is the DER SEQUENCE tag, universal and constructed.
    tag = 0x30;
  }
  @Override
  protected int decodeContent(byte[] aBuf, int aStart) {
    // Fields are decoded in order. The first one not decoded stops the run, and its result is
    // returned without finishDecode.
    int n = tagField.decode(aBuf, aStart);

    if (!tagField.decoded) {
      return n;
    }

    n = lengthField.decode(aBuf, n);

    if (!lengthField.decoded) {
      return n;
    }

    return finishDecode(aBuf, n);
  }
}
