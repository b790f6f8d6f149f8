/*
 * Reads a PKCS#12 (PFX) store into memory and answers certificate and private-key queries from it.
 * load normalizes the input bytes and hands them to parseAuthSafe, which walks the outer bag
 * sequence. Encrypted bags are decrypted through decryptBag and decryptPayload, and parseSafeBags
 * sorts the results into the inherited certificates list and the local key entries. Private keys
 * stay as stored until a query: getPemKey, getKeyType and getPrivateKey decrypt them on demand
 * with the password saved by load and record the key's algorithm OID in keyOid. load must
 * therefore run before any lookup.
 */
package PrileZo;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Vector;

public class Pkcs12KeyStore
  extends KeyStoreBase
{
  /**
   * Holds the algorithm OID of the most recently decoded private key. normalizeKeyBlob, getKeyType
   * and getPrivateKey write it, and getPemKey reads it right after normalizeKeyBlob has set it.
   */
  private String keyOid = "";
  /**
   * Holds key entries from PrivateKeyBag and KeyBag bags in parse order; certificate bags go into
   * the inherited certificates list instead.
   */
  private Vector entries = new Vector();
  /**
   * When true, findEntry falls back to the first key entry if no alias matches, so once any key
   * exists, every alias counts as present.
   */
  public boolean lenient = false;
  
  protected Pkcs12KeyStore() {}
  
  protected Pkcs12KeyStore(boolean lenient)
  {
    this.lenient = lenient;
  }
  
  @Override
  public void load(int type, byte[] storeData, String passwd)
  {
    // The password is kept in the shared field because bag and key decryption also happen later,
    // during key queries, not only while loading.
    this.password = passwd;
    storeBytes = CharsetUtils.copyOf(storeData);
    storeType = type;
    byte[] data;
    // Type 2 input is text that SecurityUtil.decodeText turns into bytes. An empty decode, or
    // empty binary input of any other type, returns with the store left empty and no error.
    if (type == 2) {
      byte[] decodedData = SecurityUtil.decodeText(CharsetUtils.bytesToString(storeData));
      if ((decodedData == null) || (decodedData.length == 0)) {
        return;
      }
      data = decodedData;
    }
    else
    {
      if (storeData.length == 0) {
        return;
      }
      data = storeData;
    }
    if (!CharsetUtils.isBinary(data)) {
      data = CharsetUtils.decode(1, data);
    }
    try
    {
      parseAuthSafe(data);
    }
    catch (KeyStoreException pe)
    {
      // Code 4001, the FIPS-mode rejection thrown in decryptPayload, passes through unchanged. Any
      // other KeyStoreException is replaced by one generic message, so a bad file and a wrong
      // password look the same to the caller.
      if (pe.getCode() == 4001) {
        throw pe;
      }
      throw new KeyStoreException(pe, "Cannot open certificate store: Invalid format or the specified password is not correct.");
    }
  }
  
  private void parseAuthSafe(byte[] data)
    throws KeyStoreException
  {
    PfxDocument pfx = new PfxDocument();
    pfx.decode(data);
    
    BagSequence bagSeq = new BagSequence();
    // If the authSafe content is not an octet string, bagSeq stays empty and nothing is loaded.
    if ((pfx.authSafe.content.object instanceof OctetStringValue))
    {
      byte[] safeBagSeqData = ((OctetStringValue)pfx.authSafe.content.object).value;
      bagSeq.decode(safeBagSeqData);
    }
    for (int i = 0; i < bagSeq.size(); i++)
    {
      BagWrapper bag = (BagWrapper)bagSeq.get(i);
      // Plain bags are parsed directly. Encrypted ones are first decrypted with the stored
      // password and then parsed the same way. Bags with any other content type are skipped.
      if ((bag.content.object instanceof OctetStringValue))
      {
        byte[] safeBagSeqData = ((OctetStringValue)bag.content.object).value;
        parseSafeBags(safeBagSeqData);
      }
      else if ((bag.content.object instanceof EncryptedData))
      {
        EncryptedData encAuthSafe = (EncryptedData)bag.content.object;
        String oid = encAuthSafe.encryptedContentInfo.algorithm.oid.value;
        AlgorithmParams params = encAuthSafe.encryptedContentInfo.algorithm.parameters;
        byte[] safeBagSeqData = decryptBag(encAuthSafe.encryptedContentInfo.encryptedContent.value, oid, params);
        parseSafeBags(safeBagSeqData);
      }
    }
  }
  
  private void parseSafeBags(byte[] safeBagSeqData)
  {
    SafeContents safeBagSeq = new SafeContents();
    safeBagSeq.decode(safeBagSeqData);
    
    for (int i = 0; i < safeBagSeq.size(); i++)
    {
      SafeBag safeBag = (SafeBag)safeBagSeq.get(i);
      if ((safeBag.content.object instanceof CertBag))
      {
        CertBag certBag = (CertBag)safeBag.content.object;
        // Only cert bags with this certType are kept; others are ignored. The alias and friendly
        // name come from the bag attributes.
        if (certBag.certType.value.equals("1.2.840.113549.1.9.22.1"))
        {
          byte[] certData = ((OctetWrapper)certBag.certValue.object).value;
          Certificate cert = new Certificate();
          cert.decode(certData);
          
          CertificateEntry certEntry = new CertificateEntry();
          certEntry.alias = findAttribute(safeBag.bagAttributes.elements, "1.2.840.113549.1.9.21");
          certEntry.friendlyName = findAttribute(safeBag.bagAttributes.elements, "1.2.840.113549.1.9.20");
          certEntry.certificate = cert;
          certificates.add(certEntry);
        }
      }
      else if ((safeBag.content.object instanceof PrivateKeyBag))
      {
        // The key stays encrypted in the entry and is only decrypted when a key query needs it.
        KeyEntry keyEntry = new KeyEntry();
        keyEntry.alias = findAttribute(safeBag.bagAttributes.elements, "1.2.840.113549.1.9.21");
        keyEntry.friendlyName = findAttribute(safeBag.bagAttributes.elements, "1.2.840.113549.1.9.20");
        keyEntry.privateKeyBag = ((PrivateKeyBag)safeBag.content.object);
        entries.add(keyEntry);
      }
      else if ((safeBag.content.object instanceof KeyBag))
      {
        // A KeyBag holds key info that needs no decryption, so it goes into keyInfo rather than
        // privateKeyBag.
        KeyEntry keyEntry = new KeyEntry();
        keyEntry.alias = findAttribute(safeBag.bagAttributes.elements, "1.2.840.113549.1.9.21");
        keyEntry.friendlyName = findAttribute(safeBag.bagAttributes.elements, "1.2.840.113549.1.9.20");
        keyEntry.keyInfo = ((KeyBag)safeBag.content.object);
        entries.add(keyEntry);
      }
    }
  }
  
  /**
   * Finds the attribute with the given OID and reads only its first value. The alias OID must
   * carry tag 4 and is returned as hex; the friendly-name OID must carry tag 30 and is decoded as
   * UTF-16BE. A match with another tag keeps the scan going, and no usable match gives "".
   */
  private String findAttribute(Vector attributes, String attributeOid)
  {
    for (int i = 0; i < attributes.size(); i++)
    {
      AttributeValue attr = (AttributeValue)attributes.get(i);
      if (attr.type.value.equals(attributeOid))
      {
        AlgorithmParams params = attr.values.get(0);
        byte[] data = params.value;
        if ((attributeOid.equals("1.2.840.113549.1.9.21")) && (params.tag == 4)) {
          return "" + CharsetUtils.toHex(data, 0, data.length);
        }
        if ((attributeOid.equals("1.2.840.113549.1.9.20")) && (params.tag == 30))
        {
          String value = CharsetUtils.decodeString(data, "UTF-16BE");
          while ((value.length() > 0) && (value.charAt(value.length() - 1) == 0)) {
            value = value.substring(0, value.length() - 1);
          }
          return value;
        }
      }
    }
    return "";
  }
  
  @Override
  public String findAlias(String subject, byte[] encodedCertificate)
  {
    CertificateEntry certificateEntry = null;
    // The last matching certificate wins. "*" matches every entry, so it picks the last one. The
    // subject match is a case-insensitive substring test. A byte-for-byte DER match against the
    // encodedCertificate argument also selects an entry.
    for (int i = 0; i < certificates.size(); i++)
    {
      CertificateEntry certEntry = (CertificateEntry)certificates.get(i);
      if (subject.equals("*")) {
        certificateEntry = certEntry;
      } else if (SecurityUtil.normalizeCase(getSubject(certEntry.certificate)).indexOf(SecurityUtil.normalizeCase(subject)) > -1) {
        certificateEntry = certEntry;
      }
      if (CharsetUtils.bytesEqual(encodedCertificate, getEncoded(certEntry.certificate))) {
        certificateEntry = certEntry;
      }
    }
    return certificateEntry.alias;
  }
  
  private byte[] decryptBag(byte[] data, String encryptionAlgOid, AlgorithmParams encryptionAlgParams)
  {
    byte[] decryptedData = decryptPayload(data, encryptionAlgOid, encryptionAlgParams);
    // an empty password may be stored either as "" or as "\0"; retry with the other form
    if (((password.equals("")) || (password.equals("\000"))) && (!DerReader.isWellFormed(decryptedData)))
    {
      // The retry swaps the shared password field because decryptPayload reads the password from
      // there. finally restores it even if the retry throws, and a retry exception is ignored so
      // the first result stands. The second result replaces the first only when it is well-formed
      // DER.
      String oldPassword = password;
      try
      {
        password = password.equals("") ? "\000" : "";
        byte[] secondTry = decryptPayload(data, encryptionAlgOid, encryptionAlgParams);
        if (DerReader.isWellFormed(secondTry))
        {
          decryptedData = secondTry;
        }
      }
      catch (Exception localException) {}finally
      {
        password = oldPassword;
      }
    }
    return decryptedData;
  }
  
  private byte[] decryptPayload(byte[] data, String encryptionAlgOid, AlgorithmParams encryptionAlgParams)
  {
    byte[] decryptedData = null;
    // PBES2 parameters are parsed inline. Every other OID takes the legacy branch, which derives
    // key and IV with Pkcs12KeyDerivation over SHA1.
    if (encryptionAlgOid.equals("1.2.840.113549.1.5.13"))
    {
      byte[] encodedPbes2Params = encryptionAlgParams.value;
      DerReader pbes2Parameters = new DerReader(encodedPbes2Params);
      // Element 0 is the key-derivation function, whose element 1 holds the salt, the iteration
      // count, an optional key-length INTEGER (tag 2, read and thrown away) and the PRF algorithm.
      // Element 1 of the outer sequence holds the cipher OID and its IV.
      DerReader keyDerivationFunc = pbes2Parameters.getElement(0);
      DerReader pbkdf2Params = keyDerivationFunc.getElement(1);
      byte[] salt = pbkdf2Params.readOctetString();
      int iterationCount = pbkdf2Params.readInt();
      if (pbkdf2Params.peekTag() == 2) {
        pbkdf2Params.readInt();
      }
      String hashAlgorithmOid = pbkdf2Params.readElement().readOid();
      DerReader encryptionScheme = pbes2Parameters.getElement(1);
      String encryptionAlgorithmOid = encryptionScheme.readOid();
      byte[] iv = encryptionScheme.readOctetString();
      // Only this PRF OID is accepted, as hmacsha256. Any other PRF, or a cipher OID outside the
      // three below, raises code 271.
      if (hashAlgorithmOid.equals("1.2.840.113549.2.9"))
      {
        String hashAlgorithm = "hmacsha256";
        String encryptionAlgorithm;
        if (encryptionAlgorithmOid.equals("2.16.840.1.101.3.4.1.42")) {
          encryptionAlgorithm = "AES-256-CBC";
        } else if (encryptionAlgorithmOid.equals("2.16.840.1.101.3.4.1.2")) {
          encryptionAlgorithm = "AES-128-CBC";
        } else if (encryptionAlgorithmOid.equals("1.2.840.113549.3.7")) {
          encryptionAlgorithm = "DES-EDE3-CBC";
        } else {
          throw new KeyStoreException(271, "Cannot open certificate store: The specified encryption algorithm is not supported for PBES2, oid=" + encryptionAlgorithmOid);
        }
        decryptedData = SecurityUtil.decryptPbes2(data, password, encryptionAlgorithm, salt, false, hashAlgorithm, iterationCount, iv);
      }
      else
      {
        throw new KeyStoreException(271, "Cannot open certificate store: The specified hash algorithm is not supported for PBES2, oid=" + hashAlgorithmOid);
      }
    }
    else
    {
      // length is the key size in bits, and deriveKey receives length/8 bytes: 192 bits gives 24
      // bytes and 40 bits gives 5. An OID not listed leaves length at 0 and ends in
      // FipsMode.emptyResult.
      int length = 0;
      if (encryptionAlgOid.equals("1.2.840.113549.1.12.1.1")) {
        length = 128;
      } else if (encryptionAlgOid.equals("1.2.840.113549.1.12.1.2")) {
        length = 40;
      } else if (encryptionAlgOid.equals("1.2.840.113549.1.12.1.3")) {
        length = 192;
      } else if (encryptionAlgOid.equals("1.2.840.113549.1.12.1.4")) {
        length = 128;
      } else if (encryptionAlgOid.equals("1.2.840.113549.1.12.1.5")) {
        length = 128;
      } else if (encryptionAlgOid.equals("1.2.840.113549.1.12.1.6")) {
        length = 40;
      }
      byte[] encodedPbeParams = encryptionAlgParams.getEncoded();
      PbkdfParams info = new PbkdfParams();
      info.decode(encodedPbeParams);
      Pkcs12KeyDerivation keyDeriver = new Pkcs12KeyDerivation();
      keyDeriver.setSalt(info.salt.value);
      keyDeriver.setHashAlgorithm("SHA1");
      keyDeriver.setPassword(password);
      try
      {
        byte[] key = keyDeriver.deriveKey(info.iterations.value, length / 8);
        // The IV is always derived as 8 bytes; the RC4 branch does not use it.
        byte[] iv = keyDeriver.deriveIv(info.iterations.value, 8);
        if ((encryptionAlgOid.equals("1.2.840.113549.1.12.1.1")) || (encryptionAlgOid.equals("1.2.840.113549.1.12.1.2")))
        {
          if (FipsMode.enabled) {
            throw new KeyStoreException(4001, "Error decrypting. RC4 is not supported in FIPS compliance mode.");
          }
          decryptedData = Rc4Cipher.decrypt(data, key);
        }
        else if ((encryptionAlgOid.equals("1.2.840.113549.1.12.1.3")) || (encryptionAlgOid.equals("1.2.840.113549.1.12.1.4")))
        {
          BlockCipher des3 = CipherFactory.create("3des");
          CipherFactory.setMode(des3, 2);
          CipherFactory.setPadding(des3, 1);
          decryptedData = des3.init(key, iv).process(data, 0, data.length);
        }
        else if ((encryptionAlgOid.equals("1.2.840.113549.1.12.1.5")) || (encryptionAlgOid.equals("1.2.840.113549.1.12.1.6")))
        {
          if (FipsMode.enabled) {
            throw new KeyStoreException(4001, "Error decrypting. RC2 is not supported in FIPS compliance mode.");
          }
          BlockCipher rc2 = CipherFactory.create("rc2");
          CipherFactory.setMode(rc2, 2);
          CipherFactory.setPadding(rc2, 1);
          // RC2 is told the effective key bits explicitly (128 or 40), matching the derived key
          // length.
          CipherFactory.setKeyBits(rc2, length);
          decryptedData = rc2.init(key, iv).process(data, 0, data.length);
        }
        else
        {
          decryptedData = FipsMode.emptyResult;
        }
      }
      catch (Exception decryptException)
      {
        // FIPS rejections (code 4001) propagate as they are. Every other failure becomes code 271,
        // reported as a wrong password.
        if (((decryptException instanceof KeyStoreException)) && (((KeyStoreException)decryptException).getCode() == 4001)) {
          throw ((KeyStoreException)decryptException);
        }
        throw new KeyStoreException(decryptException, 271, "Cannot open certificate store: The specified password is not correct.");
      }
    }
    return decryptedData;
  }
  
  /**
   * Linear, case-sensitive alias search in which the first of any duplicate aliases wins. It
   * returns null when nothing matches, unless lenient is set and an entry exists.
   */
  private KeyEntry findEntry(String alias)
  {
    for (int i = 0; i < entries.size(); i++)
    {
      KeyEntry keyEntry = (KeyEntry)entries.get(i);
      if (keyEntry.alias.equals(alias)) {
        return keyEntry;
      }
    }
    if ((lenient) && (entries.size() > 0)) {
      return (KeyEntry)entries.get(0);
    }
    return null;
  }
  
  @Override
  public String getPemKey(String alias)
  {
    // normalizeKeyBlob must run before the keyOid test, since it is what sets keyOid. Only the
    // five listed key OIDs produce PEM; any other gives "".
    KeyEntry keyEntry = findEntry(alias);
    if (keyEntry == null) {
      throw new KeyStoreException(289, "Unable to parse private key");
    }
    try
    {
      byte[] encodedPrivateKey = normalizeKeyBlob(keyEntry.privateKeyBag, keyEntry.keyInfo);
      if ((keyOid.equals("1.2.840.113549.1.1.1")) || (keyOid.equals("1.2.840.10040.4.1")) || (keyOid.equals("1.2.840.10045.2.1")) || (keyOid.equals("1.3.101.112")) || (keyOid.equals("1.3.101.113")))
      {
        return CharsetUtils.asString(CharsetUtils.encodePem(encodedPrivateKey, "PRIVATE KEY"));
      }
    }
    catch (Exception pkiEx)
    {
      // Any failure, including code 271 or 4001 raised while decrypting, is reported as code 289.
      throw new KeyStoreException(289, "Unable to parse private key");
    }
    return "";
  }
  
  private byte[] normalizeKeyBlob(PrivateKeyBag privateKey, PrivateKeyInfo keyInfo)
  {
    // The decrypted bag overrides keyInfo when both are present. The PrivateKeyInfo is then
    // rebuilt per key algorithm, and null comes back for an OID not handled here.
    byte[] privateKeyData = keyInfo == null ? null : keyInfo.encode();
    if (privateKey != null)
    {
      String privateKeyEncryptionAlgOid = privateKey.algorithm.oid.value;
      AlgorithmParams privateKeyEncryptionAlgParams = privateKey.algorithm.parameters;
      privateKeyData = decryptBag(privateKey.encryptedData.value, privateKeyEncryptionAlgOid, privateKeyEncryptionAlgParams);
    }
    PrivateKeyInfo pki = new PrivateKeyInfo();
    pki.decode(privateKeyData);
    keyOid = pki.algorithm.oid.value;
    // For this OID only the OID itself is copied into the new PrivateKeyInfo. The next two
    // branches copy the whole algorithm identifier, parameters included.
    if (keyOid.equals("1.2.840.113549.1.1.1"))
    {
      byte[] encodedData = CharsetUtils.copyOf(pki.privateKey.value);
      PrivateKeyInfo newPki = new PrivateKeyInfo();
      newPki.version.value = 0;
      newPki.algorithm.oid.value = keyOid;
      newPki.privateKey.value = encodedData;
      return CharsetUtils.copyOf(newPki.encode());
    }
    if (keyOid.equals("1.2.840.10040.4.1"))
    {
      byte[] encodedData = CharsetUtils.copyOf(pki.privateKey.value);
      PrivateKeyInfo newPki = new PrivateKeyInfo();
      newPki.version.value = 0;
      newPki.algorithm = pki.algorithm;
      newPki.privateKey.value = encodedData;
      return CharsetUtils.copyOf(newPki.encode());
    }
    if (keyOid.equals("1.2.840.10045.2.1"))
    {
      byte[] encodedData = CharsetUtils.copyOf(pki.privateKey.value);
      PrivateKeyInfo newPki = new PrivateKeyInfo();
      newPki.version.value = 0;
      newPki.algorithm = pki.algorithm;
      newPki.privateKey.value = encodedData;
      return CharsetUtils.copyOf(newPki.encode());
    }
    if ((keyOid.equals("1.3.101.112")) || (keyOid.equals("1.3.101.113")))
    {
      byte[] encodedData = CharsetUtils.copyOf(pki.privateKey.value);
      PrivateKeyInfo newPki = new PrivateKeyInfo();
      // These two OIDs get version 1 and carry a public key; the branches above use version 0 and
      // set no public key.
      newPki.version.value = 1;
      newPki.algorithm = pki.algorithm;
      newPki.privateKey.value = encodedData;
      byte[] publicKeyData = pki.publicKey;
      if ((publicKeyData == null) || (publicKeyData.length == 0))
      {
        // derive the missing public key from the private key
        EcKeyPair keyPair = new EcKeyPair();
        keyPair.setCurveOid(pki.algorithm.oid.value);
        // The private key inside privateKey.value is itself an octet string, so it is unwrapped
        // before the public key is computed.
        keyPair.encodedPrivateKey = new DerReader(encodedData).readOctetString();
        keyPair.computePublicKey();
        // Writes the public key as a BIT STRING (its unused-bits byte first) under context tag [1]
        // (0x81). It is also stored back into pki.
        DerReader bitString = new DerReader();
        bitString.writeTagged(CipherFactory.concat(new byte[1], keyPair.encodedPublicKey), 129);
        publicKeyData = bitString.toByteArray();
        pki.publicKey = publicKeyData;
      }
      newPki.publicKey = publicKeyData;
      return CharsetUtils.copyOf(newPki.encode());
    }
    return null;
  }
  
  @Override
  public boolean containsAlias(String alias)
  {
    return findEntry(alias) != null;
  }
  
  @Override
  public String getFriendlyName(String alias)
  {
    KeyEntry keyEntry = findEntry(alias);
    return keyEntry == null ? "" : keyEntry.friendlyName;
  }
  
  @Override
  public int getKeyType()
  {
    // Only the first key entry is examined, whatever the alias, and decryption errors here are not
    // caught. Results are 1 and 2 for the OIDs getPrivateKey builds as RSA and DSA, 3 and 4 for
    // the kinds it loads with codes 3 and 4, and -1 when there are no entries or the OID is
    // unknown. It also sets keyOid.
    if (entries.size() > 0)
    {
      KeyEntry keyEntry = (KeyEntry)entries.get(0);
      PrivateKeyBag privateKey = keyEntry.privateKeyBag;
      byte[] privateKeyData = keyEntry.keyInfo == null ? null : keyEntry.keyInfo.encode();
      if (privateKey != null)
      {
        String privateKeyEncryptionAlgOid = privateKey.algorithm.oid.value;
        AlgorithmParams privateKeyEncryptionAlgParams = privateKey.algorithm.parameters;
        privateKeyData = decryptBag(privateKey.encryptedData.value, privateKeyEncryptionAlgOid, privateKeyEncryptionAlgParams);
      }
      PrivateKeyInfo pki = new PrivateKeyInfo();
      pki.decode(privateKeyData);
      keyOid = pki.algorithm.oid.value;
      if (keyOid.equals("1.2.840.113549.1.1.1")) {
        return 1;
      }
      if (keyOid.equals("1.2.840.10040.4.1")) {
        return 2;
      }
      if (keyOid.equals("1.2.840.10045.2.1")) {
        return 3;
      }
      if ((keyOid.equals("1.3.101.112")) || (keyOid.equals("1.3.101.113"))) {
        return 4;
      }
    }
    return -1;
  }
  
  @Override
  public PrivateKey getPrivateKey(String alias)
  {
    KeyEntry keyEntry = findEntry(alias);
    if (keyEntry == null) {
      throw new KeyStoreException(289, "Unable to parse private key");
    }
    try
    {
      byte[] privateKeyData = null;
      PrivateKeyInfo pki = null;
      // An encrypted bag takes precedence over keyInfo. From keyInfo, pki is used directly and its
      // encoding is kept for the curve-key branches below.
      if (keyEntry.privateKeyBag != null)
      {
        String privateKeyEncryptionAlgOid = keyEntry.privateKeyBag.algorithm.oid.value;
        AlgorithmParams privateKeyEncryptionAlgParams = keyEntry.privateKeyBag.algorithm.parameters;
        privateKeyData = decryptBag(keyEntry.privateKeyBag.encryptedData.value, privateKeyEncryptionAlgOid, privateKeyEncryptionAlgParams);
      }
      else if (keyEntry.keyInfo != null)
      {
        pki = keyEntry.keyInfo;
        privateKeyData = pki.encode();
      }
      if (pki == null)
      {
        pki = new PrivateKeyInfo();
        pki.decode(privateKeyData);
      }
      keyOid = pki.algorithm.oid.value;
      if (keyOid.equals("1.2.840.113549.1.1.1"))
      {
        byte[] rsaPrivateKey = pki.privateKey.value;
        RsaPrivateKeyStruct rsaKey = new RsaPrivateKeyStruct();
        rsaKey.decode(rsaPrivateKey);
        // BigInteger(1, bytes) reads each field as an unsigned big-endian magnitude, so a leading
        // byte of 0x80 or higher does not make the value negative.
        BigInteger modulus = new BigInteger(1, rsaKey.modulus.value);
        BigInteger publicExpo = new BigInteger(1, rsaKey.publicExponent.value);
        BigInteger privateExpo = new BigInteger(1, rsaKey.privateExponent.value);
        BigInteger primeP = new BigInteger(1, rsaKey.primeP.value);
        BigInteger primeQ = new BigInteger(1, rsaKey.primeQ.value);
        BigInteger primeExpoP = new BigInteger(1, rsaKey.primeExponentP.value);
        BigInteger primeExpoQ = new BigInteger(1, rsaKey.primeExponentQ.value);
        BigInteger crtCoef = new BigInteger(1, rsaKey.crtCoefficient.value);
        RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(modulus, publicExpo, privateExpo, primeP, primeQ, primeExpoP, primeExpoQ, crtCoef);
        return SecurityUtil.getKeyFactory("RSA").generatePrivate(keySpec);
      }
      if (keyOid.equals("1.2.840.10040.4.1"))
      {
        // p, q and g come from the algorithm parameters; x comes from the private key field.
        DsaParams dsaParams = new DsaParams();
        dsaParams.decode(pki.algorithm.parameters.getEncoded());
        DsaPrivateValue dsaPrivateKey = new DsaPrivateValue();
        dsaPrivateKey.decode(pki.privateKey.value);
        BigInteger x = new BigInteger(1, dsaPrivateKey.value);
        BigInteger p = new BigInteger(1, dsaParams.p.value);
        BigInteger q = new BigInteger(1, dsaParams.q.value);
        BigInteger g = new BigInteger(1, dsaParams.g.value);
        DSAPrivateKeySpec keySpec = new DSAPrivateKeySpec(x, p, q, g);
        return SecurityUtil.getKeyFactory("DSA").generatePrivate(keySpec);
      }
      if (keyOid.equals("1.2.840.10045.2.1"))
      {
        AsnEcKey ecPrivateKey = new AsnEcKey();
        // Curve keys are loaded from the whole PrivateKeyInfo encoding, with type codes 3 and 4
        // matching getKeyType, and built with the inherited provider.
        SecurityUtil.loadKey(ecPrivateKey, 3, privateKeyData);
        return SecurityUtil.buildKeyPair(ecPrivateKey, this.provider).getPrivate();
      }
      if ((keyOid.equals("1.3.101.112")) || (keyOid.equals("1.3.101.113")))
      {
        AsnEcKey ecPrivateKey = new AsnEcKey();
        SecurityUtil.loadKey(ecPrivateKey, 4, privateKeyData);
        return SecurityUtil.buildKeyPair(ecPrivateKey, this.provider).getPrivate();
      }
    }
    catch (Exception pkiEx)
    {
      // Every failure, including wrong-password code 271 and FIPS code 4001 from decryption,
      // becomes code 289.
      throw new KeyStoreException(289, "Unable to parse private key");
    }
    // Reached only for a key OID none of the branches handles.
    return null;
  }
  
  @Override
  public void listEntries(CertConsumer consumer)
    throws Exception
  {
    for (int i = 0; i < certificates.size(); i++)
    {
      Certificate x509 = ((CertificateEntry)certificates.get(i)).certificate;
      byte[] derData = getEncoded(x509);
      String pemData = CharsetUtils.encodePem(derData, "CERTIFICATE");
      String subject = getSubject(x509);
      String algorithm = getAlgorithm(x509);
      String issuer = getIssuer(x509);
      // hasPrivateKey comes from containsAlias, so with lenient set it is true for every
      // certificate once any key entry exists.
      boolean hasPrivateKey = containsAlias(((CertificateEntry)certificates.get(i)).alias);
      consumer.accept(pemData, subject, algorithm, issuer, hasPrivateKey);
    }
  }
  
  @Override
  public PublicKey getPublicKey(String subject, byte[] encodedCertificate)
  {
    CertificateEntry certificateEntry = null;
    // orderCertificates receives the shared list before the scan. The last match in the resulting
    // order wins, as in findAlias, but the subject test here is case-sensitive.
    SecurityUtil.orderCertificates(certificates);
    for (int i = 0; i < certificates.size(); i++)
    {
      CertificateEntry certEntry = (CertificateEntry)certificates.get(i);
      if (subject.equals("*")) {
        certificateEntry = certEntry;
      } else if (getSubject(certEntry.certificate).indexOf(subject) > -1) {
        certificateEntry = certEntry;
      }
      if (CharsetUtils.bytesEqual(encodedCertificate, getEncoded(certEntry.certificate))) {
        certificateEntry = certEntry;
      }
    }
    // No match returns null here rather than throwing.
    if (certificateEntry == null) {
      return null;
    }
    return extractPublicKey(certificateEntry.certificate);
  }
}
