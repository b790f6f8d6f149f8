package PrileZo;

class TaggedSequence extends Asn1Element
{
  VersionElement versionField = new VersionElement();
  PrivateKeyElement privateKeyField = new PrivateKeyElement();
  ContextElement contextField;


 @Override
	public void encode(DerOutputStream aOut) throws KeyStoreException {
		DerOutputStream ostr = new DerOutputStream();

		versionField.encode(ostr);
		privateKeyField.encode(ostr);
		// The encode order of version, private key, then context must match the decode order below.
		contextField.encode(ostr);

		
		ostr.wrapInTag(tag);

		aOut.write(ostr.toByteArray());

	}

  public TaggedSequence() {
    tag = 0x30;
    contextField = new ContextElement();
    // 0x80 is the context-specific primitive tag [0].
    contextField.setTag(0x80);
  }

  public TaggedSequence(OidElement aCurve) {
    tag = 0x30;
    contextField = new ContextElement(aCurve);
    // 0xa0 is the context-specific constructed tag [0], used when the context element wraps an
    // OidElement.
    contextField.setTag(0xa0);
  }

  @Override
  protected int decodeContent(byte[] aBuf, int aStart) {
    int n = versionField.decode(aBuf, aStart);

    if (!versionField.decoded) {
      return n;
    }

    n = privateKeyField.decode(aBuf, n);

    if (!privateKeyField.decoded) {
      return n;
    }

    n = contextField.decode(aBuf, n);

    if (!contextField.decoded) {
      return n;
    }

    return finishDecode(aBuf, n);
  }
}
