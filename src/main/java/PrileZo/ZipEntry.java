package PrileZo;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * The header fields of one zip entry, as written by a ZipOutput or read by a ZipArchive. Times
 * are kept as DOS date and time in the local zone, as zip headers hold them.
 */
public class ZipEntry {
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private String name;
    private String comment = "";
    private long dosTime = 0x00210000L;
    private int attributes = 0;
    private boolean textMode = false;
    private int compressionLevel = 6;
    private int compressionMethod = 0;
    private int versionNeeded = 20;
    private String encoding = "";
    private String password = "";
    private boolean encrypted = false;
    private boolean aesGenerateUniqueKeys = false;
    private byte[] salt = null;
    private long crc = 0L;
    private boolean useModifiedByte = false;
    private int encryptionStrength = 0;
    private boolean zip64 = false;
    private long compressedSize = 0L;
    private long size = 0L;
    private String fileHash = "";
    /** Set by the writer and reader: general purpose flags, local header offset, AES method. */
    int flags = 0;
    long offset = 0L;
    int aesVendorVersion = 0;
    int aesMethod = 0;

    public ZipEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getComment() {
        return this.comment;
    }

    public void setComment(String comment) {
        this.comment = comment == null ? "" : comment;
    }

    public long getLastModified() {
        int time = (int)this.dosTime;
        int date = (int)(this.dosTime >>> 16);
        try {
            LocalDateTime local = LocalDateTime.of((date >> 9 & 127) + 1980, date >> 5 & 15, date & 31, time >> 11 & 31, time >> 5 & 63, (time & 31) * 2);
            return local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch(RuntimeException e) {
            return 0L;
        }
    }

    /**
     * Dates before 1980, which DOS time cannot hold, become 1980-01-01.
     */
    public void setLastModified(long millis) {
        LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        if (local.getYear() < 1980) {
            this.dosTime = 0x00210000L;
        } else {
            this.dosTime = (local.getYear() - 1980 << 25 | local.getMonthValue() << 21 | local.getDayOfMonth() << 16 | local.getHour() << 11 | local.getMinute() << 5 | local.getSecond() >> 1) & 0xFFFFFFFFL;
        }
    }

    public String getModifiedDate() {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(this.getLastModified()), ZoneId.systemDefault()).format(DATE_FORMAT);
    }

    /**
     * The DOS time in the low 16 bits and the DOS date in the high 16 bits.
     */
    long getDosTime() {
        return this.dosTime;
    }

    void setDosTime(long dosTime) {
        this.dosTime = dosTime;
    }

    public int getAttributes() {
        return this.attributes;
    }

    public void setAttributes(int attributes) {
        this.attributes = attributes;
    }

    public boolean isDirectory() {
        return (this.attributes & 16) != 0 || this.name.endsWith("/");
    }

    public boolean getTextMode() {
        return this.textMode;
    }

    public void setTextMode(boolean textMode) {
        this.textMode = textMode;
    }

    public void setCompressionLevel(int compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    /**
     * 0 stored, 8 deflate, 12 BZip2, 98 PPMd.
     */
    public int getCompressionMethod() {
        return this.compressionMethod;
    }

    public void setCompressionMethod(int compressionMethod) {
        this.compressionMethod = compressionMethod;
    }

    public int getVersionNeeded() {
        return this.versionNeeded;
    }

    public void setVersionNeeded(int versionNeeded) {
        this.versionNeeded = versionNeeded;
    }

    /**
     * The charset of the password; empty for the platform's.
     */
    public String getEncoding() {
        return this.encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding == null ? "" : encoding;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setAesGenerateUniqueKeys(boolean aesGenerateUniqueKeys) {
        this.aesGenerateUniqueKeys = aesGenerateUniqueKeys;
    }

    /**
     * The AES salt; null or empty for a random one.
     */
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

    /**
     * Traditional encryption checks the password against the high byte of the DOS time instead of
     * the CRC, so the CRC need not be known before the data is written.
     */
    public boolean getUseModifiedByte() {
        return this.useModifiedByte;
    }

    public void setUseModifiedByte(boolean useModifiedByte) {
        this.useModifiedByte = useModifiedByte;
    }

    public boolean hasEncryptionStrength() {
        return this.encryptionStrength > 0;
    }

    /**
     * The AES key size in bits (128, 192 or 256); 0 for traditional PKWARE encryption.
     */
    public int getEncryptionStrength() {
        return this.encryptionStrength;
    }

    public void setEncryptionStrength(int encryptionStrength) {
        this.encryptionStrength = encryptionStrength;
    }

    public boolean isZip64() {
        return this.zip64;
    }

    public void setZip64(boolean zip64) {
        this.zip64 = zip64;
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

    public String getFileHash() {
        return this.fileHash;
    }

    public void setFileHash(byte[] hash) {
        this.fileHash = CharSetUtil.toHex(hash);
    }
}
