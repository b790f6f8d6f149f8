package PrileZo;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One entry of an archive component's files. When writing, entryName is the name in the archive
 * and the data comes from the file at sourcePath. When reading, the sizes, date, CRC and
 * attributes are those of the archive, and sourcePath is the path under the extract folder. The
 * entry's own streams, comment and encryption algorithm are read by ArchiveWriter, but nothing in
 * the driver sets them, so they keep their defaults.
 */
public class ArchiveFileEntry {
    private String entryName = "";
    private String sourcePath = "";
    private boolean fileSource = false;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private int attributes = 0;
    private String comment = "";
    private String password = "";
    private long lastModified = 0L;
    private String modifiedDate = "";
    private int encryptionAlgorithm = 0;
    private boolean aesGenerateUniqueKeys = false;
    private int compressionLevel = -1;
    private byte[] salt = null;
    private long crc = 0L;
    private long compressedSize = 0L;
    private long size = 0L;
    private boolean processed = false;
    private String fileHash = "";
    private boolean encrypted = false;
    private int encryptionStrength = 0;

    public String getEntryName() {
        return this.entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getSourcePath() {
        return this.sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    /**
     * True when the data is read from the file at sourcePath.
     */
    public boolean isFileSource() {
        return this.fileSource;
    }

    public void setFileSource(boolean fileSource) {
        this.fileSource = fileSource;
    }

    public InputStream getInputStream() {
        return this.inputStream;
    }

    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    /**
     * DOS attributes: 1 read-only, 2 hidden, 16 directory, 32 archive.
     */
    public int getAttributes() {
        return this.attributes;
    }

    public void setAttributes(int attributes) {
        this.attributes = attributes;
    }

    public String getComment() {
        return this.comment;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Milliseconds since 1970.
     */
    public long getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * The date as text, yyyy-MM-dd HH:mm:ss.
     */
    public String getModifiedDate() {
        return this.modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * With an entry password and no component password: 0 for traditional PKWARE encryption,
     * else the AES key size (128, 192 or 256).
     */
    public int getEncryptionAlgorithm() {
        return this.encryptionAlgorithm;
    }

    public boolean getAesGenerateUniqueKeys() {
        return this.aesGenerateUniqueKeys;
    }

    public void setAesGenerateUniqueKeys(boolean aesGenerateUniqueKeys) {
        this.aesGenerateUniqueKeys = aesGenerateUniqueKeys;
    }

    /**
     * 0 to 9, or -1 for the component's level.
     */
    public int getCompressionLevel() {
        return this.compressionLevel;
    }

    public void setCompressionLevel(int compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    public byte[] getSalt() {
        return this.salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public long getCrc() {
        return this.crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public long getCompressedSize() {
        return this.compressedSize;
    }

    public void setCompressedSize(long compressedSize) {
        this.compressedSize = compressedSize;
    }

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * True once the entry is in the archive (written, or read from it).
     */
    public boolean isProcessed() {
        return this.processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    /**
     * Hex of the hash of the entry data, when a hash algorithm was set for the write.
     */
    public String getFileHash() {
        return this.fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * The AES key size of an encrypted entry, 0 for traditional PKWARE encryption.
     */
    public int getEncryptionStrength() {
        return this.encryptionStrength;
    }

    public void setEncryptionStrength(int encryptionStrength) {
        this.encryptionStrength = encryptionStrength;
    }
}
