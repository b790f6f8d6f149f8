/*
 * Reads a PKCS#12 store. load decodes the PFX structure, walks its bags, decrypts the encrypted
 * ones with the stored password and sorts their contents into parallel vectors. Certificate bags
 * add a certificate with its local key id and friendly name at one shared index; private key bags
 * add a PEM key with its id and name the same way. After parsing, the first certificate becomes
 * the leaf, and the first key whose id matches a certificate id becomes privateKey;
 * ensurePrivateKey can fill privateKey later when none matched.
 */
package PrileZo;

import java.util.Vector;

class Pkcs12Store
{
  /**
   * Shares its index with localKeyIds and friendlyNames; the three are always appended together.
   */
  public Vector certificates;

  public Vector localKeyIds;

  public Vector friendlyNames;

  /**
   * PEM strings labelled PRIVATE KEY, index-aligned with privateKeyIds and privateKeyNames.
   */
  public Vector privateKeys;

  public Vector privateKeyIds;

  public Vector privateKeyNames;

  public byte[] rawData;

  public CertificateEntry leafCertificate;

  public AsnEcKey privateKey;

  /**
   * Read by the decryption helpers during load; decryptBag swaps it briefly and then restores it.
   */
  private String password;

  /**
   * Holds the algorithm OID of the last key unwrapped.
   */
  private String keyAlgorithmOid;

  public Pkcs12Store()
  {
    certificates = new Vector();
    localKeyIds = new Vector();
    friendlyNames = new Vector();
    privateKeys = new Vector();
    privateKeyIds = new Vector();
    privateKeyNames = new Vector();
    rawData = FipsMode.EMPTY;
    leafCertificate = null;
    privateKey = null;
    password = "";
    keyAlgorithmOid = "";
  }

  public void load(byte[] keyblob, String password)
      throws KeyStoreException
  {
    // A null or empty blob is a silent no-op: no exception is thrown, and the leaf and key stay
    // null.
    if (keyblob == null || keyblob.length == 0)
    {
      return;
    }

    // Input that isBinary rejects is converted with CharsetUtils.decode before parsing, and that
    // converted form is what rawData keeps.
    if (! CharsetUtils.isBinary(keyblob))
    {
      keyblob = CharsetUtils.decode(1, keyblob);
    }

    this.password = password;
    PfxDocument pfx = new PfxDocument();
    pfx.decode(keyblob);
    BagSequence bags = new BagSequence();
    // Only an octet-string content is read. Otherwise no bags exist, no certificate is found, and
    // load throws below.
    if (pfx.authSafe.content.object instanceof OctetStringValue)
    {
      OctetStringValue octets = (OctetStringValue) pfx.authSafe.content.object;
      bags.decode(octets.value);
    }
    for (int i = 0; i < bags.size(); i++)
    {
      BagWrapper bag = (BagWrapper) bags.get(i);
      // Plain bags are parsed directly and encrypted ones after decryption; any other content type
      // is skipped.
      if (bag.content.object instanceof OctetStringValue)
      {
        OctetStringValue octets = (OctetStringValue) bag.content.object;
        parseSafeBags(octets.value);
      }
      else if (bag.content.object instanceof EncryptedData)
      {
        EncryptedData encryptedData = (EncryptedData) bag.content.object;
        String oid = encryptedData.encryptedContentInfo.algorithm.oid.value;
        AlgorithmParams par = encryptedData.encryptedContentInfo.algorithm.parameters;
        byte[] bytes = decryptBag(encryptedData.encryptedContentInfo.encryptedContent.value, oid, par);
        parseSafeBags(bytes);
      }
    }

    this.rawData = keyblob;
    // The leaf is the first certificate in bag order, not one picked by key match.
    leafCertificate = (certificates.size() == 0 ? null : new CertificateEntry((Certificate) certificates.get(0)));

    if (leafCertificate == null)
    {
      // Fails when no certificate was found, even if keys were parsed; the vectors keep whatever
      // was added.
      throw new KeyStoreException("error");
    }
    // Takes the first certificate id that has a key. Missing ids are stored as empty strings, so a
    // certificate and a key that both lack one also match.
    for (int keyid = 0; keyid < localKeyIds.size(); keyid++)
    {
      if (! CharsetUtils.isNullOrEmpty(getPrivateKeyByLocalId((String)localKeyIds.get(keyid))))
      {
        privateKey = new AsnEcKey();
        SecurityUtil.loadKey(privateKey, getPrivateKeyByLocalId((String)localKeyIds.get(keyid)));
        break;
      }
    }
  }

  /**
   * If the private key is not set, set it to the first one in privateKeys.
   */
  public void ensurePrivateKey()
  {
    // Does nothing when a key is already set or no key was parsed.
    if (privateKey == null && privateKeys.size() > 0)
    {
      privateKey = new AsnEcKey();
      SecurityUtil.loadKey(privateKey, (String)privateKeys.get(0));
    }
  }

  private void parseSafeBags(byte[] data)
  {
    SafeContents safeBags = new SafeContents();
    safeBags.decode(data);
    for (int i = 0; i < safeBags.size(); i++)
    {
      SafeBag bag = (SafeBag) safeBags.get(i);
      if (bag.content.object instanceof CertBag)
      {
        CertBag certBag = (CertBag) bag.content.object;
        // Only certificate bags of this type are decoded; others add nothing, which keeps the
        // three vectors aligned.
        if (certBag.certType.value.equals("1.2.840.113549.1.9.22.1"))
        {
          Certificate cert = new Certificate();
          OctetWrapper estring = (OctetWrapper) certBag.certValue.object;
          cert.decode(estring.value);
          // A missing attribute is stored as an empty string, so each index still lines up.
          localKeyIds.add(findBagAttribute(bag.bagAttributes.elements, "1.2.840.113549.1.9.21"));
          friendlyNames.add(findBagAttribute(bag.bagAttributes.elements, "1.2.840.113549.1.9.20"));
          certificates.add(cert);
        }
      }
      else if (bag.content.object instanceof PrivateKeyBag)
      {
        privateKeyIds.add(findBagAttribute(bag.bagAttributes.elements, "1.2.840.113549.1.9.21"));
        privateKeyNames.add(findBagAttribute(bag.bagAttributes.elements, "1.2.840.113549.1.9.20"));
        // The key is decrypted and re-encoded by unwrapPrivateKey, then stored as PEM text.
        privateKeys.add(CharsetUtils.asString(CharsetUtils.toPem(unwrapPrivateKey((PrivateKeyBag) bag.content.object), "PRIVATE KEY")));
      }
    }
  }

  /**
   * Returns the first attribute with this OID whose first value has the expected tag: the local
   * key id as hex when tagged 4 (OCTET STRING), or the friendly name decoded from UTF-16BE when
   * tagged 30 (BMPString). Other OIDs or tags are skipped, and the result is an empty string when
   * nothing fits.
   */
  private String findBagAttribute(Vector attributes, String oid)
  {
    for (int i = 0; i < attributes.size(); i++)
    {
      AttributeValue attribute = (AttributeValue) attributes.get(i);
      if (attribute.type.value.equals(oid))
      {
        AlgorithmParams params = attribute.values.get(0);
        byte[] bytes = params.value;
        if (oid.equals("1.2.840.113549.1.9.21"))
        {
          if (params.tag == 4)
          {
            return "" + CharsetUtils.encodeHex(bytes, 0, bytes.length);
          }
        }
        else
        {
          if (! oid.equals("1.2.840.113549.1.9.20") || params.tag != 30)
          {
            continue;
          }

          // Strip trailing NUL characters from the BMPString.
          String str = CharsetUtils.decodeString(bytes, "UTF-16BE");
          // For example, "Key\0\0" becomes "Key", and an all-NUL name becomes empty.
          while (true)
          {
            if (str.length() <= 0 || str.charAt(str.length() - 1) != '\0')
            {
              return str;
            }
            str = str.substring(0, str.length() - 1);
          }
        }
      }
    }
    return "";
  }

  /**
   * Decrypts with the current password. If that returns without error but the result is not
   * well-formed DER, and the password is empty or a single NUL, the other of those two forms is
   * tried. The retry's result is used only if it is well-formed, its errors are ignored, and
   * finally restores the password.
   */
  private byte[] decryptBag(byte[] blob, String oid, AlgorithmParams params)
  {
    byte[] ret = decryptWithScheme(blob, oid, params);
    // An empty password may be encoded either as "" or as a single NUL; try the other form.
    if ((password.equals("") || password.equals("\0")) && ! DerReader.isWellFormed(ret))
    {
      String tmpPass = password;
      try
      {
        password = (password.equals("") ? "\0" : "");
        byte[] retried = decryptWithScheme(blob, oid, params);
        if (DerReader.isWellFormed(retried))
        {
          ret = retried;
        }
      }
      catch (Exception x)
      {
      }
      finally
      {
        password = tmpPass;
      }
    }
    return ret;
  }

  /**
   * Decrypts one bag with the scheme named by oid: PBES2 (1.2.840.113549.1.5.13) or a PKCS#12
   * password-based scheme.
   */
  private byte[] decryptWithScheme(byte[] encrypted, String oid, AlgorithmParams parameters)
  {
    if (oid.equals("1.2.840.113549.1.5.13"))
    {
      // The key-derivation element yields the salt, the iteration count, an optional INTEGER (tag
      // 2, skipped) and the PRF OID; the scheme element yields the cipher OID and the IV.
      DerReader pbes2Params = new DerReader(parameters.value);
      DerReader pbkdf2Params = pbes2Params.getElement(0).getElement(1);
      byte[] salt = pbkdf2Params.readOctetString();
      int rounds = pbkdf2Params.readInt();
      if (pbkdf2Params.peekTag() == 2)
      {
        pbkdf2Params.readInt();
      }
      String hashOid = pbkdf2Params.readElement().readOid();
      DerReader encryptionScheme = pbes2Params.getElement(1);
      String encOid = encryptionScheme.readOid();
      byte[] iv = encryptionScheme.readOctetString();
      // Only this PRF OID is accepted, and it is always run as hmacsha256.
      if (! hashOid.equals("1.2.840.113549.2.9"))
      {
        throw new KeyStoreException(271, "Cannot open certificate store: The specified hash algorithm is not supported for PBES2, oid=" + hashOid);
      }
      String enc;
      String hash = "hmacsha256";
      if (encOid.equals("2.16.840.1.101.3.4.1.42"))
      {
        enc = "AES-256-CBC";
      }
      else
      {
        if (encOid.equals("2.16.840.1.101.3.4.1.2"))
        {
          enc = "AES-128-CBC";
        }
        else
        {
          if (encOid.equals("1.2.840.113549.3.7"))
          {
            enc = "DES-EDE3-CBC";
          }
          else
          {
            throw new KeyStoreException(271, "Cannot open certificate store: The specified encryption algorithm is not supported for PBES2, oid=" + encOid);
          }
        }
      }
      return SecurityUtil.decryptPbes2(encrypted, password, enc, salt, false, hash, rounds, iv);
    }

    // Key size in bits, taken from the scheme OID; an unlisted OID leaves 0 and ends in an empty
    // result.
    int strength = 0;
    if (oid.equals("1.2.840.113549.1.12.1.1"))
    {
      strength = 128;
    }
    else
    {
      if (oid.equals("1.2.840.113549.1.12.1.2"))
      {
        strength = 40;
      }
      else
      {
        if (oid.equals("1.2.840.113549.1.12.1.3"))
        {
          strength = 192;
        }
        else
        {
          if (oid.equals("1.2.840.113549.1.12.1.4"))
          {
            strength = 128;
          }
          else
          {
            if (oid.equals("1.2.840.113549.1.12.1.5"))
            {
              strength = 128;
            }
            else
            {
              if (oid.equals("1.2.840.113549.1.12.1.6"))
              {
                strength = 40;
              }
            }
          }
        }
      }
    }
    byte[] algBytes = parameters.getEncoded();
    PbkdfParams pbkparams = new PbkdfParams();
    pbkparams.decode(algBytes);
    Pkcs12KeyDerivation derivation = new Pkcs12KeyDerivation();
    derivation.setSalt(pbkparams.salt.value);
    // These schemes always derive with SHA1; the IV is always 8 bytes and is not used for RC4.
    derivation.setHashAlgorithm("SHA1");
    derivation.setPassword(password);
    try
    {
      byte[] derivedKey = derivation.deriveKey(pbkparams.iterations.value, strength / 8);
      byte[] derivedIv = derivation.deriveIv(pbkparams.iterations.value, 8);
      // Any exception inside this block, including the FIPS refusal, is rethrown as the
      // wrong-password error 271 with the cause attached.
      if (oid.equals("1.2.840.113549.1.12.1.1") || oid.equals("1.2.840.113549.1.12.1.2"))
      {
        if (FipsMode.enabled)
        {
          throw new KeyStoreException(4001, "Error decrypting. RC4 is not supported in FIPS compliance mode.");
        }
        return Rc4Cipher.decrypt(encrypted, derivedKey);
      }
      else
      {
        if (oid.equals("1.2.840.113549.1.12.1.3") || oid.equals("1.2.840.113549.1.12.1.4"))
        {
          BlockCipher blockCipher = CipherFactory.createCipher("3des");
          CipherFactory.setMode(blockCipher, 2);
          CipherFactory.setPadding(blockCipher, 1);
          return blockCipher.init(derivedKey, derivedIv).process(encrypted, 0, encrypted.length);
        }
        else
        {
          if (oid.equals("1.2.840.113549.1.12.1.5") || oid.equals("1.2.840.113549.1.12.1.6"))
          {
            BlockCipher blockCipher = CipherFactory.createCipher("rc2");
            CipherFactory.setMode(blockCipher, 2);
            CipherFactory.setPadding(blockCipher, 1);
            // RC2 effective key bits follow strength (128 or 40), matching the derived key length
            // of strength / 8 bytes.
            CipherFactory.setKeyBits(blockCipher, strength);
            return blockCipher.init(derivedKey, derivedIv).process(encrypted, 0, encrypted.length);
          }
          else
          {
            // An OID that selected no cipher returns an empty array rather than failing.
            return FipsMode.EMPTY;
          }
        }
      }
    }
    catch (Exception x)
    {
      throw new KeyStoreException(x, 271, "Cannot open certificate store: The specified password is not correct.");
    }
  }

  /**
   * Linear search by exact id; returns the first matching PEM key, or an empty string when none
   * matches.
   */
  public String getPrivateKeyByLocalId(String id)
  {
    for (int i = 0; i < privateKeyIds.size(); i++)
    {
      if (((String) privateKeyIds.get(i)).equals(id))
      {
        return (String) privateKeys.get(i);
      }
    }
    return "";
  }

  /**
   * Decrypts the key bag and rebuilds its PrivateKeyInfo according to the key algorithm OID; an
   * unlisted algorithm returns null.
   */
  private byte[] unwrapPrivateKey(PrivateKeyBag privatekeybag)
  {
    byte[] pki = null;
    if (privatekeybag != null)
    {
      String oid = privatekeybag.algorithm.oid.value;
      AlgorithmParams algorithmidentifier = privatekeybag.algorithm.parameters;
      pki = decryptBag(privatekeybag.encryptedData.value, oid, algorithmidentifier);
    }
    PrivateKeyInfo pkinfo = new PrivateKeyInfo();
    try
    {
      pkinfo.decode(pki);
    }
    catch (Exception exception)
    {
      // Any decode failure is reported as error 500, and the original cause is not kept.
      throw new KeyStoreException(500, "Private key could not be parsed.");
    }
    keyAlgorithmOid = pkinfo.algorithm.oid.value;

    if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1"))
    {
      // This branch keeps only the algorithm OID, not its parameters, unlike the following
      // branches, which reuse the whole algorithm identifier.
      byte[] encodedKey = CharsetUtils.copy(pkinfo.privateKey.value);
      PrivateKeyInfo outer = new PrivateKeyInfo();
      outer.version.value = 0;
      outer.algorithm.oid.value = keyAlgorithmOid;
      outer.privateKey.value = encodedKey;
      return CharsetUtils.copy(outer.encode());
    }
    else if (keyAlgorithmOid.equals("1.2.840.10040.4.1"))
    {
      byte[] encodedKey = CharsetUtils.copy(pkinfo.privateKey.value);
      PrivateKeyInfo outer = new PrivateKeyInfo();
      outer.version.value = 0;
      outer.algorithm = pkinfo.algorithm;
      outer.privateKey.value = encodedKey;
      return CharsetUtils.copy(outer.encode());
    }
    else if (keyAlgorithmOid.equals("1.2.840.10045.2.1"))
    {
      byte[] encodedKey = CharsetUtils.copy(pkinfo.privateKey.value);
      PrivateKeyInfo outer = new PrivateKeyInfo();
      outer.version.value = 0;
      outer.algorithm = pkinfo.algorithm;
      outer.privateKey.value = encodedKey;
      return CharsetUtils.copy(outer.encode());
    }
    else if (keyAlgorithmOid.equals("1.3.101.112") || keyAlgorithmOid.equals("1.3.101.113"))
    {
      byte[] encodedKey = CharsetUtils.copy(pkinfo.privateKey.value);
      PrivateKeyInfo outer = new PrivateKeyInfo();
      // Version 1 goes with the public key field that is set below.
      outer.version.value = 1;
      outer.algorithm = pkinfo.algorithm;
      outer.privateKey.value = encodedKey;
      // Compute the public key when the key info does not carry one.
      if (pkinfo.publicKey == null || pkinfo.publicKey.length == 0)
      {
        EcKeyPair eckeypair = new EcKeyPair();
        eckeypair.setCurveOid(pkinfo.algorithm.oid.value);
        DerReader mr = new DerReader(encodedKey);
        // The inner key is itself an octet string; readOctetString unwraps it to the raw private
        // key.
        eckeypair.encodedPrivateKey = mr.readOctetString();
        eckeypair.computePublicKey();
        DerReader writer = new DerReader();
        // The public key is prefixed with one zero byte and written under tag 129.
        writer.writeTagged(CipherFactory.concat(new byte[1], eckeypair.encodedPublicKey), 129);
        pkinfo.publicKey = writer.toByteArray();
      }
      outer.publicKey = pkinfo.publicKey;
      return CharsetUtils.copy(outer.encode());
    }
    else
    {
      return null;
    }
  }

}
