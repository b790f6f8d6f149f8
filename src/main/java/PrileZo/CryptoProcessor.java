/*
 * Encrypts and decrypts data with one symmetric algorithm chosen at construction. Input comes from
 * a caller-supplied stream, a file or a byte array, and output goes to a stream, a file or a byte
 * array. Setters and handleProperty only record settings; prepareCipher turns them into a key, an
 * IV and a parameter string for CipherEngine when each run starts. processChunk is the core: it
 * tracks a processState across calls, can strip a leading IV, holds back the last block (and any
 * authentication tag) until the final call, and then extracts or appends the AEAD tag.
 * processStream drives processChunk over an input stream in 256 KiB reads and can encode the
 * output, while encryptBytes and decryptBytes let callers feed chunks directly. Progress and
 * errors go to an optional ProgressListener.
 */
package PrileZo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Inherits FIPS handling from FipsMode; the static FipsMode.fipsCompliant flag gates algorithm
 * choice, key derivation and the platform AES engine throughout.
 */
public class CryptoProcessor extends FipsMode {

    /**
     * Created in initAlgorithm and reinitialised by prepareCipher at the start of every run, so
     * one instance serves many runs.
     */
    protected CipherEngine cipher;
    /**
     * IV set by the caller or derived from the password; when decrypting with includeIV it is
     * refilled from the leading input bytes.
     */
    protected TextBuffer iv = new TextBuffer();
    /**
     * IV actually handed to the engine for the current run; it keeps its value after the run,
     * which the GCM reuse check relies on.
     */
    protected TextBuffer ivBuffer = new TextBuffer();
    /**
     * Fixed at construction; selects cipherName and drives the stream-cipher, IV-length and FIPS
     * rules.
     */
    private int algorithmId;
    /**
     * Engine name passed to CipherEngine; set by initAlgorithm or setTeaType and replaced by the
     * AEAD name in prepareCipher.
     */
    private String cipherName = "";
    private TextBuffer keyData = new TextBuffer();
    /**
     * Used as input only when neither an input stream nor an input file is set.
     */
    private TextBuffer inputData = new TextBuffer();
    /**
     * Filled by closeStreams from the internal ByteArrayOutputStream when no output file or stream
     * was given.
     */
    private TextBuffer outputData = new TextBuffer();
    private TextBuffer inputFile = new TextBuffer();
    private TextBuffer outputFile = new TextBuffer();
    private TextBuffer keyPassword = new TextBuffer();
    private int paddingMode;
    private int cipherMode;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Output of a single processChunk call; cleared at the start of each call.
     */
    private ByteQueue outBuffer = new ByteQueue();
    /**
     * Bytes received but not yet given to the engine, including the held-back last block and tag.
     */
    private ByteQueue inBuffer = new ByteQueue();
    /**
     * 0 means no run is in progress, 1 means a decryption is still gathering leading IV bytes, 2
     * means an encryption run is active and 3 a decryption run. Setting the key, IV or input
     * resets it to 0 so the next chunk starts a fresh run.
     */
    private int processState;
    /**
     * Expected input size for progress; -1 when it cannot be determined, which disables
     * percentages.
     */
    private long totalSize;
    private long processedBytes;
    private boolean overwriteOutput;
    private long initialCounter;
    private int teaType = 0;
    private int teaRounds;
    private int xteaVariant;
    /**
     * Binary AAD decoded from the hex text in additionalAuthData during prepareCipher.
     */
    private TextBuffer decodedAuthData = new TextBuffer();
    /**
     * Tag produced by the last AEAD encryption, or the expected tag supplied by the caller for
     * decryption.
     */
    private TextBuffer authTagBuffer = new TextBuffer();
    private TextBuffer additionalAuthData = new TextBuffer();
    /**
     * Cached hex text of the tag for getAuthTag; cleared whenever the tag bytes change so it is
     * rebuilt.
     */
    private TextBuffer authTagText = new TextBuffer();
    /**
     * Tag length in bits; divided by 8 wherever byte counts are needed, so the default 128 means
     * 16 bytes.
     */
    private int authTagLength;
    /**
     * Holds the key used by the last GCM encryption, compared with the current key to refuse IV
     * reuse.
     */
    private TextBuffer gcmIvBuffer = new TextBuffer();
    private boolean chachaAead;
    private int salsaAlgorithm;
    private int salsaRounds;
    private int xtsUnitLength;
    private long xtsTweak;
    private ProgressListener listener = null;
    /**
     * Per-run flags deciding whether closeStreams closes the streams; set by openStreams.
     */
    private boolean closeInput = false;
    private boolean closeOutput = false;
    /**
     * Apply only to streams the caller supplied; streams this class opens itself are always closed
     * after a run.
     */
    private boolean closeInputAfter;
    private boolean closeOutputAfter;
    /**
     * Zero means use the algorithm default; any other value is validated in prepareCipher.
     */
    private int blockSizeOverride;
    private int keySizeOverride;
    private TextBuffer keyPasswordAlgorithm = new TextBuffer();
    private TextBuffer keyPasswordSalt = new TextBuffer();
    private boolean includeIV;
    private boolean includeAuthTag;
    /**
     * -1 means prepareCipher picks a default count based on the password algorithm.
     */
    private int passwordIterations;
    private boolean tagPending;
    private boolean usePlatformAes;
    /**
     * IV length in bytes used only for ChaCha20; other algorithms derive it in getIvLength.
     */
    private int ivLength;
    /**
     * 0 means raw binary output; 2 is what isHexEncoded treats as hex. Any nonzero value is passed
     * to CryptoUtils.encode and decode.
     */
    private int encodingMode;

    /**
     * A notifier that is not a ProgressListener is ignored. An unsupported algorithmId makes
     * initAlgorithm throw, so no instance is created. initAlgorithm runs while teaType still holds
     * its initial 0, so the TEA algorithm starts out mapped to "xxtea".
     */
    public CryptoProcessor(Object notifier, Object originator, int algorithmId) {
        super(originator);
        if (notifier instanceof ProgressListener) {
            listener = (ProgressListener) notifier;
        }

        this.algorithmId = algorithmId;

        includeIV = false;
        includeAuthTag = false;
        tagPending = false;
        usePlatformAes = false;

        chachaAead = false;

        closeInputAfter = true;
        closeOutputAfter = true;

        blockSizeOverride = 0;
        keySizeOverride = 0;

        ivLength = 12;

        salsaRounds = 20;

        xtsUnitLength = 512;
        xtsTweak = 0;
        // reset does not touch keyPasswordAlgorithm, so this MD5 default survives later resets.
        setKeyPasswordAlgorithm("MD5");

        initAlgorithm();
        reset();
        setPaddingMode(0);
    }

    /**
     * Resetting the state makes the next chunk reinitialise the cipher with the new IV instead of
     * continuing the old run.
     */
    public void setIv(byte[] buf) {
        clearProcessState();
        iv.set(buf);
    }

    public void setKey(byte[] buf) {
        clearProcessState();
        keyData.set(buf);
    }

    public int getCipherMode() {
        return cipherMode;
    }

    public void setCipherMode(int value) {
        cipherMode = value;
    }

    public int getPaddingMode() {
        return paddingMode;
    }

    public void setPaddingMode(int value) {
        paddingMode = value;
    }

    /**
     * Value is in bits; callers divide by 8, so a 128-bit block gives 16-byte blocks.
     */
    public int getBlockSize() {
        if (blockSizeOverride == 0) {
            return getDefaultBlockSize();
        } else {
            return blockSizeOverride;
        }
    }

    public void setBlockSize(int value) {
        blockSizeOverride = value;
    }

    /**
     * In bits; prepareCipher uses getKeySize() / 8 as the key length in bytes.
     */
    public int getKeySize() {
        if (keySizeOverride == 0) {
            return defaultKeySize();
        } else {
            return keySizeOverride;
        }
    }

    public void setKeySize(int value) {
        keySizeOverride = value;
    }

    public int defaultKeySize() {
        return CipherEngine.defaultKeySize(cipherName);
    }

    public void setInputData(byte[] buf) {
        clearProcessState();
        inputData.set(buf);
    }

    public byte[] getOutputData() {
        return outputData.bytes();
    }

    public void setInputFile(String value) {
        clearProcessState();
        inputFile.set(value);
    }

    public void setOutputFile(String value) {
        clearProcessState();
        outputFile.set(value);
    }

    public boolean isHexEncoded() {
        return (encodingMode == 2);
    }

    /**
     * Passing false clears only the hex mode; any other nonzero encoding mode is left in place.
     */
    public void setHexEncoded(boolean value) {
        if (value) {
            encodingMode = 2;
        } else if (isHexEncoded()) {
            encodingMode = 0;
        }
    }

    public void setOverwrite(boolean overwrite) {
        overwriteOutput = overwrite;
    }

    public boolean isIncludeIV() {
        return includeIV;
    }

    public void setIncludeIV(boolean value) {
        includeIV = value;
    }

    public boolean isIncludeAuthTag() {
        return includeAuthTag;
    }

    public void setIncludeAuthTag(boolean value) {
        includeAuthTag = value;
    }

    public void setKeyPassword(String pKeyPassword) {
        keyPassword.set(pKeyPassword);
    }

    /**
     * Values other than the three known types leave cipherName unchanged.
     */
    public void setTeaType(int pTeaType) {
        teaType = pTeaType;
        if (teaType == TEA_TYPE_SYMMETRIC) {
            cipherName = "xxtea";
        } else if (teaType == TEA_TYPE_XTEA) {
            cipherName = "xtea";
        } else if (teaType == TEA_TYPE_TEA) {
            cipherName = "tea";
        }
    }

    public void setSalsaAlgorithm(int pAlgorithm) {
        salsaAlgorithm = pAlgorithm;
    }

    public int getSalsaAlgorithm() {
        return salsaAlgorithm;
    }

    public void setSalsaRounds(int pSalsaRounds) {
        salsaRounds = pSalsaRounds;
    }

    public void setInitialCounter(long pInitialCounter) {
        initialCounter = pInitialCounter;
    }

    public long getInitialCounter() {
        return initialCounter;
    }

    public void setKeyPasswordAlgorithm(String algorithm) {
        keyPasswordAlgorithm.set(algorithm);
    }

    /**
     * Expects hex text and stores the decoded bytes; clearing the text cache makes getAuthTag
     * re-encode them.
     */
    public void setAuthTag(String value) {
        authTagBuffer.clear();
        authTagText.clear();
        CryptoUtils.hexDecode(value, authTagBuffer);
    }

    /**
     * For ChaCha20 with hex output, authTagBuffer already holds hex text after encryption, so it
     * is copied as is; otherwise the bytes are hex-encoded once and cached in authTagText.
     */
    public String getAuthTag() {
        if (algorithmId == ALGORITHM_CHACHA20 && isHexEncoded()) {
            authTagText.copyFrom(authTagBuffer);
        }
        if (authTagText.length() <= 0 && authTagBuffer.length() > 0) {
            CryptoUtils.hexEncode(authTagBuffer.bytes(), authTagBuffer.length(), authTagText);
        }
        return authTagText.text();
    }

    public void setAdditionalAuthData(String data) {
        additionalAuthData.set(data);
    }

    /**
     * Returns the caller's hex text, or rebuilds it from decodedAuthData when only the decoded
     * form exists.
     */
    public String getAdditionalAuthData() {
        if (additionalAuthData.length() <= 0 && decodedAuthData.length() > 0) {
            CryptoUtils.hexEncode(decodedAuthData.bytes(), decodedAuthData.length(), additionalAuthData);
        }
        return additionalAuthData.text();
    }

    public void encrypt() throws CryptoException {
        processStream(true);
    }

    public void decrypt() throws CryptoException {
        processStream(false);
    }

    /**
     * Chunk API: output for a non-final call may be empty while data is held back; pass done as
     * true on the last chunk to flush it and, for AEAD modes, produce the tag.
     */
    public byte[] encryptBytes(byte[] bytes, boolean done) {
        return processChunk(true, bytes, bytes.length, done);
    }

    public byte[] decryptBytes(byte[] bytes, boolean done) {
        return processChunk(false, bytes, bytes.length, done);
    }

    /**
     * Each recognised name is returned as text for a query or stored for a set, and a set returns
     * "". BlockSize is handled here only for block ciphers and IncludeIV only for algorithms other
     * than RC4; otherwise they fall through to FipsMode like any unknown name.
     */
    @Override
    protected String handleProperty(ConfigProperty property) throws CryptoException {
        if (property.is("CloseInputStreamAfterProcessing")) {
            if (property.isQuery()) {
                return "" + closeInputAfter;
            }
            closeInputAfter = property.boolValue();
        } else if (property.is("CloseOutputStreamAfterProcessing")) {
            if (property.isQuery()) {
                return "" + closeOutputAfter;
            }
            closeOutputAfter = property.boolValue();
        } else if (property.is("BlockSize") && !isStreamCipher()) {
            if (property.isQuery()) {
                return "" + getBlockSize();
            }
            setBlockSize(property.intValue());
        } else if (property.is("KeySize")) {
            if (property.isQuery()) {
                return "" + getKeySize();
            }
            setKeySize(property.intValue());
        } else if (property.is("IncludeIV") && algorithmId != ALGORITHM_RC4) {
            if (property.isQuery()) {
                return "" + isIncludeIV();
            }
            setIncludeIV(property.boolValue());
        } else if (property.is("IncludeAuthTag")) {
            if (property.isQuery()) {
                return "" + isIncludeAuthTag();
            }
            setIncludeAuthTag(property.boolValue());
        } else if (property.is("TeaRounds")) {
            if (property.isQuery()) {
                return "" + teaRounds;
            }
            teaRounds = property.intValue();
        } else if (property.is("XTEAAlgorithm")) {
            if (property.isQuery()) {
                return "" + xteaVariant;
            }
            xteaVariant = property.intValue();
        } else if (property.is("KeyPasswordAlgorithm")) {
            if (property.isQuery()) {
                return "" + keyPasswordAlgorithm.text();
            }
            setKeyPasswordAlgorithm(property.stringValue());
        } else if (property.is("UseFIPSCompliantAPI")) {
            // FIPS switching belongs to the superclass; a set still returns "" from this method.
            if (property.isQuery()) {
                return super.handleProperty(property);
            } else {
                super.handleProperty(property);
            }
        } else if (property.is("CipherMode")) {
            if (property.isQuery()) {
                return "" + getCipherMode();
            }
            setCipherMode(property.intValue());
        } else if (property.is("KeyPasswordSalt")) {
            if (property.isQuery()) {
                return "" + keyPasswordSalt.text();
            }
            keyPasswordSalt.set(property.stringValue());
        } else if (property.is("DigestPasswordIterations") || property.is("KeyPasswordIterations")) {
            if (property.isQuery()) {
                return "" + passwordIterations;
            }
            passwordIterations = property.intValue();
        } else if (property.is("AdditionalAuthData")) {
            if (property.isQuery()) {
                return getAdditionalAuthData();
            }
            setAdditionalAuthData(property.stringValue());
        } else if (property.is("AuthTag")) {
            if (property.isQuery()) {
                return getAuthTag();
            }
            setAuthTag(property.stringValue());
        } else if (property.is("AuthTagLength")) {
            if (property.isQuery()) {
                return "" + authTagLength;
            }
            authTagLength = property.intValue();
        } else if (property.is("InitialCounter")) {
            if (property.isQuery()) {
                return "" + getInitialCounter();
            }
            setInitialCounter(property.longValue());
        } else if (property.is("IVLength")) {
            if (property.isQuery()) {
                return "" + ivLength;
            }
            ivLength = property.intValue();
        } else if (property.is("ChaChaAEAD")) {
            if (property.isQuery()) {
                return "" + chachaAead;
            }
            chachaAead = property.boolValue();
        } else if (property.is("Salsa20Algorithm")) {
            if (property.isQuery()) {
                return "" + getSalsaAlgorithm();
            }
            setSalsaAlgorithm(property.intValue());
        } else if (property.is("SalsaRounds")) {
            if (property.isQuery()) {
                return "" + salsaRounds;
            }
            setSalsaRounds(property.intValue());
        } else if (property.is("UsePlatformAES")) {
            if (property.isQuery()) {
                return "" + usePlatformAes;
            }
            usePlatformAes = property.boolValue();
        } else if (property.is("XTSDataUnitLength")) {
            if (property.isQuery()) {
                return "" + xtsUnitLength;
            }
            xtsUnitLength = property.intValue();
        } else if (property.is("XTSInitialTweak")) {
            if (property.isQuery()) {
                return "" + xtsTweak;
            }
            xtsTweak = property.longValue();
        } else if (property.is("EncryptedDataEncoding")) {
            if (property.isQuery()) {
                return "" + encodingMode;
            }
            encodingMode = property.intValue();
        } else {
            return super.handleProperty(property);
        }
        return "";
    }

    /**
     * Restores per-job defaults. The close-after flags, size overrides, salsaRounds, ivLength,
     * chachaAead, usePlatformAes and keyPasswordAlgorithm keep their values across a reset.
     */
    protected void reset() throws CryptoException {
        clearProcessState();

        inputData.clear();
        outputData.clear();
        inputFile.clear();
        outputFile.clear();
        outBuffer.clear();
        inBuffer.clear();
        keyData.clear();
        iv.clear();
        ivBuffer.clear();
        gcmIvBuffer.clear();
        keyPassword.clear();
        keyPasswordSalt.clear();
        decodedAuthData.clear();
        authTagBuffer.clear();
        additionalAuthData.clear();
        authTagText.clear();

        // Uses the close flags of the last run; during construction both are still false, so
        // nothing is closed.
        closeStreams();

        totalSize = 0;
        processedBytes = 0;

        authTagLength = 128;

        overwriteOutput = false;
        encodingMode = 0;

        paddingMode = 0;
        cipherMode = 0;

        initialCounter = 0;
        xteaVariant = XTEA_TYPE_DEFAULT;
        teaRounds = TEA_ROUNDS;
        teaType = TEA_TYPE_DEFAULT;
        // -1 makes prepareCipher choose the default iteration count.
        passwordIterations = -1;
        salsaAlgorithm = 1;
    }

    /**
     * Maps algorithmId to the engine's cipher name; an unknown id throws error 101.
     */
    protected void initAlgorithm() {
        cipher = new CipherEngine();
        switch (algorithmId) {
            case CryptoProcessor.ALGORITHM_AES:
                cipherName = "aes";
                break;
            case CryptoProcessor.ALGORITHM_BLOWFISH:
                cipherName = "blowfish";
                break;
            case CryptoProcessor.ALGORITHM_CAST:
                cipherName = "cast5";
                break;
            case CryptoProcessor.ALGORITHM_DES:
                cipherName = "des";
                break;
            case CryptoProcessor.ALGORITHM_IDEA:
                cipherName = "idea";
                break;
            case CryptoProcessor.ALGORITHM_RC2:
                cipherName = "rc2";
                break;
            case CryptoProcessor.ALGORITHM_RC4:
                cipherName = "rc4";
                break;
            case CryptoProcessor.ALGORITHM_TEA:
                // teaType is read from the field, so whichever TEA variant is current decides the
                // name.
                if (teaType == CryptoProcessor.TEA_TYPE_SYMMETRIC
                        || teaType == CryptoProcessor.TEA_TYPE_XTEA
                        || teaType == CryptoProcessor.TEA_TYPE_TEA) {
                    setTeaType(teaType);
                } else {
                    throw new CryptoException(101, "Unsupported algorithm");
                }
                break;
            case CryptoProcessor.ALGORITHM_3DES:
                cipherName = "3des";
                break;
            case CryptoProcessor.ALGORITHM_TWOFISH:
                cipherName = "twofish";
                break;
            case CryptoProcessor.ALGORITHM_RIJNDAEL:
                cipherName = "Rijndael";
                break;
            case CryptoProcessor.ALGORITHM_CHACHA20:
                cipherName = "chacha20";
                break;
            case CryptoProcessor.ALGORITHM_SALSA20:
                cipherName = "salsa20";
                break;
            default:
                throw new CryptoException(101, "Unsupported algorithm");
        }
    }

    /**
     * Builds a comma-terminated list of "name=value," pairs for CipherEngine.init; prepareCipher
     * appends more entries to the same buffer later.
     */
    private TextBuffer buildParameters() {
        TextBuffer parameters = new TextBuffer();
        if (algorithmId == ALGORITHM_TEA) {
            if (FipsMode.fipsCompliant) {
                throw new CryptoException("TEA is not supported in FIPS compliant mode.");
            }

            if (teaType == TEA_TYPE_SYMMETRIC) {
                // For the xxtea variant, a block size above 2048 bits is rejected with padding
                // modes 0, 3 and 4.
                if (getBlockSize() > 2048
                        && (getPaddingMode() == 0
                        || getPaddingMode() == 3
                        || getPaddingMode() == 4)) {
                    throw new CryptoException(119, "Invalid PaddingMode.");
                }
            } else {
                parameters.appendFormat("TeaRounds=%d,", new Object[]{teaRounds});
                if (teaType == TEA_TYPE_XTEA) {
                    parameters.appendFormat("XTEAAlgorithm=%d,", new Object[]{xteaVariant});
                }
            }
        } else if (algorithmId == CryptoProcessor.ALGORITHM_SALSA20) {
            if (FipsMode.fipsCompliant) {
                throw new CryptoException("Salsa20 is not supported in FIPS compliant mode.");
            }
            parameters.appendFormat("Salsa20Algorithm=%d,", new Object[]{salsaAlgorithm});
            // Rounds are checked after the algorithm entry is appended, but a bad value still
            // aborts before the list is used.
            if (salsaRounds != 8 && salsaRounds != 12 && salsaRounds != 20) {
                throw new CryptoException(130, "The number of rounds must be 8, 12, or 20.");
            }
            parameters.appendFormat("SalsaRounds=%d,", new Object[]{salsaRounds});
        } else if (algorithmId == CryptoProcessor.ALGORITHM_CHACHA20) {
            parameters.appendFormat("ChaChaInitialCounter=%lld,", new Object[]{getInitialCounter()});
        }
        return parameters;
    }

    /**
     * Input precedence is caller stream, then input file, then inputData; output precedence is
     * caller stream, then output file, then an internal byte buffer. The overwrite check applies
     * only when output goes to a file.
     */
    private void openStreams() {
        processedBytes = 0;
        totalSize = 0;

        if (outputStream == null && outputFile.length() > 0 && !overwriteOutput
                && CryptoUtils.fileExists(outputFile.text())) {
            throw new CryptoException(111, "OutputFile already exists and Overwrite is False.");
        }

        closeOutput = false;
        closeInput = false;

        boolean useInputFile = false;
        if (inputStream == null) {
            // Streams opened here are owned by this run and always closed afterwards.
            closeInput = true;
            if (inputFile.length() > 0) {
                useInputFile = true;
                try {
                    inputStream = new FileInputStream(inputFile.text());
                } catch (FileNotFoundException ex) {
                    throw new CryptoException(305, "An I/O exception has occurred: " + CryptoException.messageOf(ex));
                }
            } else {
                inputStream = new ByteArrayInputStream(inputData.bytes());
            }
        } else {
            closeInput = closeInputAfter;
        }

        try {
            if (useInputFile) {
                totalSize = CryptoUtils.fileSize(inputFile.text());
            } else {
                // available() serves as the size estimate for non-file input; for a
                // ByteArrayInputStream it is the full remaining length.
                totalSize = inputStream.available();
            }
        } catch (Exception ex) {
            totalSize = -1;
        }

        if (outputStream == null) {
            closeOutput = true;
            if (outputFile.length() > 0) {
                try {
                    outputStream = new FileOutputStream(outputFile.text());
                } catch (FileNotFoundException ex) {
                    // Closes any input already opened before reporting the output failure.
                    closeStreams();
                    throw new CryptoException(306, "An I/O exception has occurred: " + CryptoException.messageOf(ex));
                }
            } else {
                outputStream = new ByteArrayOutputStream();
            }
        } else {
            closeOutput = closeOutputAfter;
        }
    }

    /**
     * Copies the bytes out of an internal ByteArrayOutputStream before closing it so getOutputData
     * returns them. Streams are set to null so the next openStreams creates new ones.
     */
    private void closeStreams() {
        try {
            if (closeInput && inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (closeOutput && outputStream != null) {
                if (outputStream instanceof ByteArrayOutputStream) {
                    outputData.set(((ByteArrayOutputStream) outputStream).toByteArray());
                }
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException ex) {
            throw new CryptoException(304, "Error writing data.");
        }
    }

    /**
     * The steps run in a fixed order: FIPS validation, parameter building, mode and padding
     * mapping, size checks, password key derivation, GCM reuse check, IV generation, AEAD setup,
     * then engine initialisation. processChunk calls this when a run starts.
     */
    private void prepareCipher(boolean encrypt) throws CryptoException {

        validateFips();
        TextBuffer parameters = buildParameters();
        boolean gcmMode = isGcmMode();
        // True only for AES in GCM mode or ChaCha20 with chachaAead, which are the cases that take
        // the AEAD path.
        boolean useCustomCipherMode = getCipherName().length() > 0;
        int engineId = 0;

        if (useCustomCipherMode) {
            cipherName = getCipherName();
            // Engine 2 is requested only for AES, either in GCM or through the plain path, when
            // usePlatformAes is set and FIPS mode is off; otherwise engine 0 is used.
            if (gcmMode && !FipsMode.fipsCompliant && usePlatformAes) {
                engineId = 2;
            }
        } else {
            if (algorithmId == ALGORITHM_AES
                    && !FipsMode.fipsCompliant && usePlatformAes) {
                engineId = 2;
            }
        }

        int cipherCode = toCipherModeCode(cipherMode);
        if (cipherCode < 0) {
            throw new CryptoException(101, "Invalid CipherMode.");
        }

        int paddingCode = toPaddingCode(paddingMode);
        if (paddingCode < 0) {
            throw new CryptoException(101, "Invalid PaddingMode.");
        }

        // A key size override is validated only when it differs from the algorithm default.
        if (keySizeOverride > 0) {
            if (keySizeOverride != defaultKeySize()) {
                if (!CipherEngine.isValidKeySize(cipherName, keySizeOverride)) {
                    throw new CryptoException(108, "Key size is not valid for this algorithm.");
                }
            }
        }

        // A block size override that differs from the default is validated and passed on as
        // BlockSize. The IV buffers are then resized to match, for example a 256-bit block in
        // CBC-style modes gives a 32-byte IV.
        if (blockSizeOverride > 0) {
            if (blockSizeOverride != getDefaultBlockSize()) {
                if (!CipherEngine.isValidBlockSize(cipherName, getBlockSize())) {
                    throw new CryptoException(107, "Block size is not valid for this algorithm.");
                } else {
                    parameters.appendFormat("BlockSize=%d,", new Object[]{getBlockSize()});
                }
            }
            int ivLen = getIvLength(blockSizeOverride);
            iv.resize(ivLen);
            ivBuffer.resize(ivLen);
        }

        try {
            // Both lengths are in bytes, for example a 256-bit key gives 32 and a 128-bit block
            // gives 16.
            int keyLen = getKeySize() / 8;
            int ivLen = getIvLength(getBlockSize());

            // A password overrides any key and IV set directly, since both are replaced by derived
            // values.
            if (keyPassword.length() > 0) {
                byte[] newKey = new byte[keyLen];
                byte[] newIV = new byte[ivLen];

                validateKeyPasswordAlgorithm();

                TextBuffer keyAlg = new TextBuffer();
                keyAlg.set(keyPasswordAlgorithm.text());
                // Normalises the name for matching, so "hmac-sha256" becomes "HMACSHA256".
                keyAlg.replace("-", "");
                keyAlg.replace("_", "");
                keyAlg.toUpperCase();

                int iterations;
                // Default iteration count is 10 for plain digests and 10000 for HMAC-based
                // algorithms.
                if (passwordIterations == -1) {
                    iterations = 10;
                    if (keyAlg.indexOf("HMAC") >= 0) {
                        iterations = 10000;
                    }
                } else {
                    iterations = passwordIterations;
                }

                TextBuffer ivSalt = new TextBuffer();
                // A salt whose first two characters are hex digits is decoded entirely as hex;
                // anything else, such as text starting with a non-hex letter, is used as raw
                // bytes.
                if (keyPasswordSalt.length() >= 2 && CryptoUtils.isHexDigit(keyPasswordSalt.charAt(0))
                        && CryptoUtils.isHexDigit(keyPasswordSalt.charAt(1))) {
                    ivSalt.set(CharsetUtils.decodeHex(8, keyPasswordSalt.bytes()));
                } else {
                    ivSalt.set(keyPasswordSalt.bytes());
                }

                // The derived block is split in two: the first keyLen bytes form the key and the
                // rest the IV, for example 48 bytes split as 32 and 16 for a 256-bit key with a
                // 128-bit block.
                if (keyAlg.indexOf("HMAC") >= 0) {
                    // one derivation supplies both the key and the IV
                    byte[] dk = CipherEngine.deriveKey(keyAlg.text(), keyPassword.bytes(), ivSalt.bytes(), iterations, keyLen + ivLen);
                    System.arraycopy(dk, 0, newKey, 0, newKey.length);
                    System.arraycopy(dk, newKey.length, newIV, 0, newIV.length);
                } else {
                    // The non-HMAC path uses Pbkdf1, which FIPS mode rejects outright.
                    if (FipsMode.fipsCompliant) {
                        throw new CryptoException(4001, "PBKDF1 is not supported in FIPS approved mode");
                    } else {
                        Pbkdf1 kdf = new Pbkdf1();
                        if (ivSalt.length() > 0) {
                            kdf.setSalt(ivSalt.bytes());
                        }
                        kdf.setAlgorithm(keyAlg.text());
                        kdf.setPassword(keyPassword.text());

                        kdf.derive(iterations, newKey, newIV);
                    }
                }

                iv.set(newIV, ivLen);
                keyData.set(newKey, keyLen);
            }

            // refuse to encrypt again with the IV and key of the previous GCM run
            if (gcmMode && encrypt && ivBuffer.bytesEqual(iv.bytes(), iv.length())
                    && gcmIvBuffer.bytesEqual(keyData.bytes(), keyData.length())) {
                throw new CryptoException(129, "Cannot reuse IV for AES GCM encryption.");
            }

            if (keyData.length() <= 0) {
                throw new CryptoException(102, "No Key specified.");
            }

            // From here on ivBuffer is the IV of this run, whatever iv held before.
            ivBuffer.copyFrom(iv);

            // An IV is needed except for RC4 and cipher modes 1 and 9. On encryption a random one
            // of ivLen bytes is generated; with includeIV it is written before the ciphertext.
            if (algorithmId != ALGORITHM_RC4
                    && getCipherMode() != 1
                    && getCipherMode() != 9 && ivBuffer.length() <= 0) {
                if (encrypt) {
                    CryptoUtils.fillRandom(ivBuffer, ivLen);
                } else {
                    throw new CryptoException(103, "IV must be specified.");
                }
            }

            // ChaCha20-Poly1305 accepts only 8- or 12-byte IVs.
            if (ivBuffer.length() > 0 && useCustomCipherMode && algorithmId == ALGORITHM_CHACHA20) {
                if (ivLen != 8 && ivLen != 12) {
                    throw new CryptoException(123, "Specified IV is not a valid size for this algorithm.");
                }
            }

            // Modes 2 and 5 share one engine code, and so do 3 and 7; the FeedbackSize entry is
            // what tells them apart, a full block in bits versus 8 bits.
            if (cipherMode == 2
                    || cipherMode == 3) {
                parameters.appendFormat("FeedbackSize=%d,", new Object[]{Integer.valueOf(getBlockSize())});
            } else if (cipherMode == 5
                    || cipherMode == 7) {
                parameters.appendFormat("FeedbackSize=%d,", new Object[]{Integer.valueOf(8)});
            }

            if (useCustomCipherMode) {
                // AAD must be hex text; it is decoded afresh on each run so later changes take
                // effect.
                if (additionalAuthData.length() > 0) {
                    if (!CryptoUtils.isHex(additionalAuthData.text())) {
                        throw new CryptoException(127, "AdditionalAuthData must be hex encoded.");
                    }
                    decodedAuthData.clear();
                    CryptoUtils.hexDecode(additionalAuthData.text(), decodedAuthData);
                }

                // GCM accepts 0, or 96 to 128 bits in steps of 8; ChaCha20-Poly1305 accepts only
                // 128.
                if (authTagLength >= 0) {
                    if (gcmMode) {
                        if ((authTagLength < 96 || authTagLength > 128 || authTagLength % 8 != 0)
                                && (authTagLength != 0)) {
                            throw new CryptoException(125, "Tag length is not valid.");
                        }
                    } else if (algorithmId == ALGORITHM_CHACHA20 && authTagLength != 128) {
                        throw new CryptoException(125, "Tag length is not valid.");
                    }
                }

                if (encrypt) {
                    if (gcmMode) {
                        // Records the key so the next GCM encryption can detect reuse of the same
                        // key and IV.
                        gcmIvBuffer.set(keyData.text());
                    }
                    // The fourth argument is false for encryption and true for decryption.
                    // initAead receives the tag length in bytes, for example 128 / 8 = 16.
                    cipher.init(cipherName, keyData.bytes(), ivBuffer.bytes(), false, cipherCode, paddingCode, engineId, parameters.text());
                    cipher.initAead(ivBuffer.bytes(), authTagLength / 8, decodedAuthData.bytes());
                } else {
                    cipher.init(cipherName, keyData.bytes(), ivBuffer.bytes(), true, cipherCode, paddingCode, engineId, parameters.text());
                    cipher.initAead(ivBuffer.bytes(), authTagLength / 8, decodedAuthData.bytes());
                }
            }

            if (!useCustomCipherMode) {
                // The XTS tweak and data unit length are passed only on the non-AEAD path.
                if (isXtsMode()) {
                    parameters.appendFormat("AESXTSInitialTweak=%lld,", new Object[]{xtsTweak});
                    parameters.appendFormat("AESXTSDataUnitLength=%d,", new Object[]{xtsUnitLength});
                }
                if (encrypt) {
                    cipher.init(cipherName, keyData.bytes(), ivBuffer.bytes(), false, cipherCode, paddingCode, engineId, parameters.text());
                } else {
                    cipher.init(cipherName, keyData.bytes(), ivBuffer.bytes(), true, cipherCode, paddingCode, engineId, parameters.text());
                }
            }
        } catch (CipherException ex) {
            throw new CryptoException(ex);
        }
    }

    /**
     * Returns whatever output is ready after this chunk. The first call of a run prepares the
     * cipher, and later calls reuse it until done is true. State is kept in inBuffer and
     * processState between calls.
     */
    private byte[] processChunk(boolean encrypt, byte[] bytes, int maxBytes, boolean done) {
        int actualLength = 0;
        int procBytes = 0;
        int tagLength = (authTagLength / 8);
        boolean isStreamCipher = isStreamCipher();
        boolean useCustomCipherMode = getCipherName().length() > 0;

        outBuffer.clear();

        // Changing direction in the middle of a run abandons it and starts a new one.
        if ((processState == 2 || processState == 3)
                && (processState != ((encrypt) ? 2 : 3))) {
            processState = 0;
        }

        // State 1 belongs only to decryption, so an encrypt call starting from it begins afresh.
        if (!encrypt && processState == 1) {
            processState = 0;
        }

        // Hold-back unit in bytes; XTS uses the data unit length, 512 by default, instead of the
        // block size.
        int blockLen = getBlockSize() / 8;
        if (getCipherMode() == 9) {
            blockLen = xtsUnitLength;
        }
        int ivLen = getIvLength(getBlockSize());

        if (processState == 0 || processState == 1) {
            if (includeIV && !encrypt) {
                if (processState == 0) {
                    iv.clear();
                    processState = 1;
                }

                // Collect IV info
                while (iv.length() < ivLen && actualLength < maxBytes) {
                    iv.append(bytes[actualLength++]);
                }

                if (iv.length() < ivLen) {
                    return EMPTY_BYTES;
                }

                // Removes the consumed IV bytes, so a 100-byte first chunk with a 16-byte IV
                // leaves 84 bytes of ciphertext.
                maxBytes -= actualLength;
                byte[] newBytes = new byte[maxBytes];
                ArrayUtils.copy(bytes, actualLength, newBytes, 0, maxBytes);
                bytes = newBytes;
                actualLength = 0;
            }
            // The cipher is prepared only once the IV is known, so a caller-set IV is replaced by
            // the one from the stream.
            prepareCipher(encrypt);
            inBuffer.clear();
            // The IV is emitted once, at the very start of the run's output.
            if (includeIV && encrypt) {
                outBuffer.write(ivBuffer.bytes(), ivBuffer.length());
            }
            processState = (encrypt) ? 2 : 3;
        }

        inBuffer.append(bytes, maxBytes);

        // keep the last block (and any trailing tag) back until the final call
        if (useCustomCipherMode && !encrypt && includeAuthTag) {
            // AEAD decryption keeps back the tag plus at least one block. With 100 bytes buffered,
            // a 16-byte tag and 16-byte blocks, ((84 / 16) - 1) * 16 = 64 bytes are processed and
            // 36 are held.
            procBytes = (((inBuffer.length() - tagLength) / blockLen) - 1) * blockLen;
        } else {
            if (isStreamCipher
                    || (getCipherMode() == 8
                    && getPaddingMode() == 2)) {
                // Stream ciphers and mode 8 with padding mode 2 need no hold-back, so everything
                // is processed at once.
                procBytes = inBuffer.length();
            } else {
                // Keeps at least one whole block for the final call. For example, 40 bytes with
                // 16-byte blocks gives ((40 / 16) - 1) * 16 = 16 processed and 24 held; under one
                // block the value is negative and nothing is processed.
                procBytes = ((inBuffer.length() / blockLen) - 1) * blockLen;
            }
        }

        if (procBytes > 0) {
            byte[] outBytes;
            try {
                if (useCustomCipherMode) {
                    if (encrypt) {
                        outBytes = cipher.aeadEncrypt(inBuffer.toBytes(), 0, procBytes, false);
                    } else {
                        outBytes = cipher.aeadDecrypt(inBuffer.toBytes(), 0, procBytes, false);
                    }
                } else if (encrypt) {
                    outBytes = cipher.encrypt(inBuffer.toBytes(), 0, procBytes, false);
                } else {
                    outBytes = cipher.decrypt(inBuffer.toBytes(), 0, procBytes, false);
                }
            } catch (Exception ex) {
                throw new CryptoException(105, CryptoException.messageOf(ex));
            }

            outBuffer.append(outBytes, outBytes.length);
            inBuffer.consume(procBytes);
        }

        if (done) {
            // AEAD decryption needs the tag at the end of the data: either it is already in the
            // stream, or the caller's tag is appended, or the run fails when a nonzero tag length
            // is expected.
            if (useCustomCipherMode && !encrypt) {
                if (includeAuthTag) {
                    if (inBuffer.length() < tagLength) {
                        throw new CryptoException(128, "No AuthTag found!");
                    }
                } else if (authTagBuffer.length() > 0) {
                    if (this.algorithmId == ALGORITHM_CHACHA20 && isHexEncoded()) {
                        // In ChaCha20 hex mode authTagBuffer holds hex text, so it is turned back
                        // into bytes before being appended.
                        inBuffer.append(CharsetUtils.decodeHex(8, CharsetUtils.toBytes(authTagBuffer.text())));
                    } else {
                        inBuffer.append(authTagBuffer.text());
                    }
                } else if (authTagLength > 0) {
                    throw new CryptoException(126, "AuthTag must be specified.");
                }
            }

            byte[] outBytes;
            actualLength = inBuffer.length();
            try {
                if (useCustomCipherMode) {
                    if (encrypt) {
                        outBytes = cipher.aeadEncrypt(inBuffer.toBytes(), 0, actualLength, true);
                    } else {
                        outBytes = cipher.aeadDecrypt(inBuffer.toBytes(), 0, actualLength, true);
                    }
                } else if (encrypt) {
                    outBytes = cipher.encrypt(inBuffer.toBytes(), 0, actualLength, true);
                } else {
                    outBytes = cipher.decrypt(inBuffer.toBytes(), 0, actualLength, true);
                }
            } catch (Exception ex) {
                int errorCode = CryptoException.codeOf(ex);
                // Engine code 2001 is reported as error 128; other codes pass through unchanged.
                if (errorCode == 2001) {
                    throw new CryptoException(128, "Invalid cipher text.");
                } else {
                    throw new CryptoException(errorCode, CryptoException.messageOf(ex));
                }
            }

            // The engine's final output ends with tagLength tag bytes, which are saved to
            // authTagBuffer and stripped from the output unless includeAuthTag is set. With a
            // 16-byte tag, the last 16 bytes are taken.
            if (useCustomCipherMode && encrypt) {
                authTagBuffer.clear();
                authTagText.clear();
                byte[] authData = new byte[tagLength];
                System.arraycopy(outBytes, outBytes.length - tagLength, authData, 0, tagLength);
                if (this.algorithmId == ALGORITHM_CHACHA20 && isHexEncoded()) {
                    CryptoUtils.hexEncode(authData, tagLength, authTagBuffer);
                } else {
                    authTagBuffer.set(authData);
                }

                if (!includeAuthTag) {
                    byte[] newBytes = new byte[outBytes.length - tagLength];
                    System.arraycopy(outBytes, 0, newBytes, 0, (outBytes.length - tagLength));
                    outBytes = newBytes;
                }
            }

            outBuffer.append(outBytes);
            // Ends the run so the next call prepares the cipher again.
            clearProcessState();
        }

        return outBuffer.toBytes();
    }

    /**
     * Reads until read returns zero or less, feeding each piece to processChunk without done, then
     * makes one final call with done. Streams are closed in the finally block even on failure.
     */
    private void processStream(boolean encrypt) throws CryptoException {
        byte[] inBytes = new byte[262144];

        byte[] outBytes;
        int bytesRead = 0;
        java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();

        openStreams();

        try {
            do {
                bytesRead = inputStream.read(inBytes);
                if (bytesRead > 0) {
                    if (isEncoded()) {
                        if (encrypt) {
                            pending.write(processChunk(encrypt, inBytes, bytesRead, false));
                            outBytes = pending.toByteArray();
                            // Only a multiple of three bytes is encoded per read, and the
                            // remainder waits in pending. For example, 100 ready bytes encode 99
                            // and carry 1 to the next read or the final output.
                            int whole = outBytes.length - outBytes.length % 3;
                            byte[] encodedBytes = CryptoUtils.encode(
                                    encodingMode, outBytes, 0, whole);
                            outputStream.write(encodedBytes, 0, encodedBytes.length);
                            pending.reset();
                            pending.write(outBytes, whole, outBytes.length - whole);
                        } else {
                            byte[] decodedBytes = CryptoUtils.decode(
                                    encodingMode, inBytes, 0, bytesRead);
                            outBytes = processChunk(encrypt, decodedBytes, decodedBytes.length, false);
                            outputStream.write(outBytes);
                        }
                    } else {
                        outBytes = processChunk(encrypt, inBytes, bytesRead, false);
                        outputStream.write(outBytes);
                    }
                }
                // updateProgress ignores the -1 returned at end of input.
                updateProgress(bytesRead);
            } while (bytesRead > 0);

            // A decryption that never started a run means the input was empty, which is an error
            // except for RC4.
            if (bytesRead <= 0 && !encrypt && processState != 3 && algorithmId != ALGORITHM_RC4) {
                throw new CryptoException(112, "Input cannot be empty.");
            }

            outBytes = processChunk(encrypt, EMPTY_BYTES, 0, true);
            if (isEncoded() && encrypt) {
                pending.write(outBytes);
                // The final output is combined with the carried-over bytes and encoded as a whole.
                outBytes = CryptoUtils.encode(encodingMode, pending.toByteArray(), 0, pending.size());
            }
            outputStream.write(outBytes, 0, outBytes.length);
        } catch (IOException ex) {
            throw new CryptoException(104, "An I/O exception has occurred: " + CryptoException.messageOf(ex));
        } finally {
            closeStreams();
        }
    }

    /**
     * Marks that the next chunk starts a new run.
     */
    private void clearProcessState() {
        processState = 0;
    }

    /**
     * Maps the public padding mode to the engine's code, for example 0 to 2; unknown values return
     * -1, which prepareCipher rejects. The state reset here is harmless because processChunk sets
     * the state only after prepareCipher returns.
     */
    private int toPaddingCode(int num) {
        clearProcessState();
        int result = -1;
        if (num == 0) {
            result = 2;
        } else if (num == 1) {
            result = 3;
        } else if (num == 2) {
            result = 1;
        } else if (num == 3) {
            result = 4;
        } else if (num == 4) {
            result = 5;
        }
        return result;
    }

    /**
     * Maps the public cipher mode to the engine's code. Mode 6 keeps code 0, and unknown modes
     * throw instead of returning a negative code.
     */
    private int toCipherModeCode(int num) {
        clearProcessState();
        int result = 0;
        switch (num) {
            case 0:
                result = 1;
                break;
            case 1:
                result = 2;
                break;
            case 2:
            case 5:
                result = 3;
                break;
            case 3:
            case 7:
                result = 4;
                break;
            case 4:
                result = 5;
                break;
            case 6:
                break;
            case 8:
                result = 6;
                break;
            case 9:
                result = 7;
                break;
            default:
                throw new CryptoException(101, "Invalid CipherMode.");
        }
        return result;
    }

    /**
     * Case-insensitive check: accepts names starting with "hmac" that contain one of the listed
     * digests, or exactly sha1, md5 or md2. "HMAC-SHA256" passes and "sha256" is rejected.
     */
    private void validateKeyPasswordAlgorithm() {
        TextBuffer keyAlg = new TextBuffer();
        keyAlg.set(keyPasswordAlgorithm.text());
        keyAlg.toLowerCase();
        if (keyAlg.indexOf("hmac") == 0
                && (keyAlg.indexOf("ripemd160") >= 0
                || keyAlg.indexOf("sha1") >= 0
                || keyAlg.indexOf("md5") >= 0
                || keyAlg.indexOf("sha224") >= 0
                || keyAlg.indexOf("sha256") >= 0
                || keyAlg.indexOf("sha384") >= 0
                || keyAlg.indexOf("sha512") >= 0)) {
            return;
        }
        if (!keyAlg.textEquals("sha1")
                && !keyAlg.textEquals("md5")
                && !keyAlg.textEquals("md2")) {
            throw new CryptoException(101, "Invalid KeyPasswordAlgorithm.");
        }
    }

    /**
     * IV length in bytes. GCM always uses 12 and ChaCha20 uses ivLength. Salsa20 uses 8 for
     * variant 0 and 24 for variant 1. Everything else, including other Salsa20 variants, uses the
     * block size in bytes, for example 128 bits gives 16.
     */
    int getIvLength(int blockSize) {
        if (isGcmMode()) {
            return 12;
        } else if (algorithmId == CryptoProcessor.ALGORITHM_CHACHA20) {
            return ivLength;
        } else if (algorithmId == CryptoProcessor.ALGORITHM_SALSA20) {
            if (salsaAlgorithm == 0) {
                return 8;
            }
            if (salsaAlgorithm == 1) {
                return 24;
            }
        }
        return blockSize / 8;
    }

    /**
     * GCM and XTS are recognised only for AES; the same mode numbers mean something else for other
     * algorithms.
     */
    private boolean isGcmMode() {
        return (cipherMode == 6) && (algorithmId == ALGORITHM_AES);
    }

    private boolean isXtsMode() {
        return (cipherMode == 9) && (algorithmId == ALGORITHM_AES);
    }

    /**
     * A nonempty result selects the AEAD path in prepareCipher and processChunk.
     */
    private String getCipherName() {
        if (isGcmMode()) {
            return "aes-gcm";
        }

        if (algorithmId == ALGORITHM_CHACHA20 && chachaAead) {
            return "chacha20-poly1305";
        }

        return "";
    }

    private boolean isEncoded() {
        return (encodingMode != 0);
    }

    /**
     * These algorithms bypass block hold-back in processChunk and do not accept the BlockSize
     * property.
     */
    private boolean isStreamCipher() {
        return (algorithmId == ALGORITHM_RC4
                || algorithmId == ALGORITHM_CHACHA20
                || algorithmId == ALGORITHM_SALSA20);
    }

    private int getDefaultBlockSize() {
        return CipherEngine.defaultBlockSize(cipherName);
    }

    /**
     * Does nothing outside FIPS mode. Otherwise it checks cipher names other than AES and 3DES,
     * rejects mode 4, and limits password algorithms to SHA1 and the four HMAC variants.
     */
    void validateFips() {
        if (!FipsMode.fipsCompliant) {
            return;
        }

        if (algorithmId != ALGORITHM_AES && algorithmId != ALGORITHM_3DES) {
            CryptoUtils.checkFipsAlgorithm(cipherName);
        }

        if (cipherMode == 4) {
            throw new CryptoException(501,
                    "CTS mode is not supported in FIPS compliant mode.");
        }

        if (keyPassword.length() > 0) {
            if (!keyPasswordAlgorithm.equalsIgnoreCase("HMAC-SHA1")
                    && !keyPasswordAlgorithm.equalsIgnoreCase("HMAC-SHA256")
                    && !keyPasswordAlgorithm.equalsIgnoreCase("HMAC-SHA384")
                    && !keyPasswordAlgorithm.equalsIgnoreCase("HMAC-SHA512")
                    && !keyPasswordAlgorithm.equalsIgnoreCase("SHA1")) {
                TextBuffer message = new TextBuffer();
                message.appendFormat("The KeyPasswordAlgorithm %s is not supported in "
                        + "FIPS compliant mode. "
                        + "The supported KeyPasswordAlgorithm values are: ",
                        new Object[]{keyPasswordAlgorithm.text()});
                message.append("SHA1, ");
                message.append("HMAC-SHA1, HMAC-SHA256, HMAC-SHA384, and HMAC-SHA512.");
                throw new CryptoException(501, message.text());
            }
        }
    }

    /**
     * Accumulates bytes read and reports a percentage of totalSize, capped at 100. For example 50
     * of 200 bytes reports 25; an unknown size reports -1.
     */
    public void updateProgress(long length) {
        int percent = -1;
        if (length <= 0) {
            return;
        }
        processedBytes += length;
        if (totalSize > 0) {
            percent = (int) ((processedBytes * 100) / totalSize);
            if (percent > 100) {
                percent = 100;
            }
        }
        reportProgress(processedBytes, percent);
    }

    /**
     * Forwards errors to the listener when one was supplied at construction.
     */
    @Override
    public void reportError(int errorCode, String message) {
        if (listener != null) {
            listener.onError(errorCode, message);
        }
    }

    public void reportProgress(long processedBytes, int percentComplete) {
        if (listener != null) {
            listener.onProgress(processedBytes, percentComplete);
        }
    }

    /**
     * Algorithm ids accepted by the constructor; initAlgorithm maps each one to an engine cipher
     * name.
     */
    private static final int ALGORITHM_AES = 0;
    private static final int ALGORITHM_BLOWFISH = 1;
    private static final int ALGORITHM_CAST = 2;
    private static final int ALGORITHM_DES = 3;
    private static final int ALGORITHM_IDEA = 4;
    private static final int ALGORITHM_RC2 = 5;
    private static final int ALGORITHM_RC4 = 6;
    private static final int ALGORITHM_TEA = 7;
    private static final int ALGORITHM_3DES = 8;
    private static final int ALGORITHM_TWOFISH = 9;
    private static final int ALGORITHM_RIJNDAEL = 10;
    private static final int ALGORITHM_CHACHA20 = 11;
    private static final int ALGORITHM_SALSA20 = 12;

    /**
     * TEA variants handled by setTeaType; the symmetric variant is the default and maps to
     * "xxtea".
     */
    private static final int TEA_TYPE_SYMMETRIC = 0;
    private static final int TEA_TYPE_DEFAULT = TEA_TYPE_SYMMETRIC;
    private static final int TEA_TYPE_XTEA = 1;
    private static final int TEA_TYPE_TEA = 2;
    private static final int TEA_ROUNDS = 64;
    private static final int XTEA_TYPE_DEFAULT = 0;
}
