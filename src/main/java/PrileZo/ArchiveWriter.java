/*
 * Writes ZIP archives from the inherited list of file entries, and opens existing archives for
 * testing and extraction. saveArchive chooses a stream or random-access output and applies
 * archive-wide settings. It then calls processEntry for each selected entry, which prompts for a
 * password and calls writeEntry to set the entry's method, encryption and Zip64 flag and copy its
 * data. openArchive builds a ZipArchive reader from an input stream, byte array or file name,
 * loads its entries into files and suspends it; extraction and testEntries reload or resume it
 * around their work. Settings are shared fields read at write time, and many can also be read or
 * set by name through handleConfig.
 */
package PrileZo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Also serves as the progress callback that saveArchive hands to StreamZipOutput in the streaming
 * output modes.
 */
public class ArchiveWriter extends ArchiveComponent implements WriteProgressListener {
    /**
     * Reader for the opened archive; openArchive resumes any earlier reader before replacing it,
     * and the reader stays suspended between operations.
     */
    protected ZipArchive reader;
    /**
     * Cleared by setArchiveFile, so a file name set later wins over bytes given earlier when
     * openArchive picks its source.
     */
    private byte[] archiveData = null;
    protected String comment = "";
    boolean markAsText = false;
    boolean streamingEncryption = false;
    boolean aesGenerateUniqueKeys = false;
    private boolean ignoreVersion = false;
    private boolean useFileModifiedByte = false;
    private boolean inheritPermissions = false;
    private String password = "";
    /**
     * Set through setKeySize; writeEntry uses it as the encryption strength only when the
     * archive-wide password is set, where 0 takes the CRC path instead of setEncryptionStrength.
     */
    private int encryption = 0;
    private long startingOffset = 0;
    /**
     * 0, 1 and 2 select the Deflate, PPMd and BZip2 compressors in createCompressor and the ZIP
     * method ids 8, 98 and 12 in writeEntry; createCompressor falls back to Deflate for any other
     * value.
     */
    private int compressionMethod = 0;
    private int subAllocSize = 64;
    private int maximumModelOrder = 16;
    private int blockSize = 9;
    /**
     * With stateOpen the output stays open after saveArchive, and the next saveArchive appends
     * through prepareAppend instead of creating a new output.
     */
    private static int stateIdle = 0;
    private static int stateOpen = 1;
    private boolean closeArchiveAfterCompress = true;
    private int archiveState = stateIdle;
    private boolean forceZip64 = false;
    private boolean useIbm437 = true;
    /**
     * True once loadEntries has run; testEntries opens the archive first while it is false, and
     * reset clears it.
     */
    private boolean entriesLoaded = false;
    private boolean enableDeleteFileEvents = false;
    private boolean usePlatformCompressionApi = isPlatformCompressionDefault();
    /**
     * Output of the current save; kept across saveArchive calls while archiveState is stateOpen,
     * and set to null once it is finished normally.
     */
    ZipOutput zipOutput = null;

    /**
     * Only a ZipEventListener is kept; any other object leaves the inherited listener field as it
     * was.
     */
    public ArchiveWriter(Object listener, Object owner) {
        super(owner);
        if (listener instanceof ZipEventListener) {
            this.listener = (ZipEventListener) listener;
        }
    }

    /**
     * Reports a written chunk together with the running bytesProcessed total that writeEntry keeps
     * up to date.
     */
    @Override
    public void onBytesWritten(byte[] b, int off, int len) {
        this.fireProgress(b, len, this.archiveFile, this.bytesProcessed);
    }

    /**
     * Only stored here; saveArchive passes it to a newly created output, but not to an output
     * reused for an append.
     */
    public void setStartingOffset(long offset) throws KeyStoreException {
        this.startingOffset = offset;
    }

    public long getStartingOffset() {
        return this.startingOffset;
    }

    /**
     * Null becomes an empty password, and the value is pushed to every entry already in files;
     * entries created later by loadEntries are given it there.
     */
    public void setPassword(String p) throws KeyStoreException {
        this.password = p;
        if (this.password == null) {
            this.password = "";
        }

        for(int i = 0; i < this.files.size(); ++i) {
            ArchiveFileEntry entry = (ArchiveFileEntry)this.files.get(i);
            entry.setPassword(this.password);
        }

    }

    public boolean getCloseArchiveAfterCompress() {
        return this.closeArchiveAfterCompress;
    }

    public void setCloseArchiveAfterCompress(boolean p) {
        this.closeArchiveAfterCompress = p;
    }

    public int getCompressionMethod() {
        return this.compressionMethod;
    }

    public void setCompressionMethod(int m) {
        this.compressionMethod = m;
    }

    public int getSubAllocSize() {
        return this.subAllocSize;
    }

    public void setSubAllocSize(int c) {
        this.subAllocSize = c;
    }

    public int getMaximumModelOrder() {
        return this.maximumModelOrder;
    }

    public void setMaximumModelOrder(int o) {
        this.maximumModelOrder = o;
    }

    /**
     * The key size becomes the archive-wide encryption strength that writeEntry applies when the
     * archive password is set.
     */
    public void setKeySize(int keySize) {
        this.encryption = keySize;
    }

    /**
     * Null is stored as an empty comment, which saveArchive hands to the output of a new archive.
     */
    public void setArchiveComment(String c) throws KeyStoreException {
        this.comment = c;
        if (this.comment == null) {
            this.comment = "";
        }

    }

    @Override
    public Vector getFileEntries() {
        return this.files;
    }

    @Override
    protected void addFileEntry() {
        this.files.add(new ZipFileEntry());
    }

    /**
     * An empty password gives a zero-length array; otherwise the text is encoded with the
     * configured encoding, or with the platform default when no encoding is set.
     */
    private byte[] passwordBytes(String s) throws KeyStoreException {
        if (s.equals("")) {
            return new byte[0];
        } else {
            return this.encoding.equals("") ? CharSetUtil.toDefaultBytes(s) : CharSetUtil.toBytes(s, this.encoding);
        }
    }

    public void setMarkAsText(boolean markAsText) {
        this.markAsText = markAsText;
    }

    public boolean getMarkAsText() {
        return this.markAsText;
    }

    public void setEnableStreamingEncryption(boolean p) {
        this.streamingEncryption = p;
    }

    public boolean getEnableStreamingEncryption() {
        return this.streamingEncryption;
    }

    /**
     * As with setPassword, the flag is copied to every entry currently in files; writeEntry uses
     * this archive-wide value only when the archive password is set.
     */
    public void setAesGenerateUniqueKeys(boolean p) {
        this.aesGenerateUniqueKeys = p;

        for(int i = 0; i < this.files.size(); ++i) {
            ArchiveFileEntry entry = (ArchiveFileEntry)this.files.get(i);
            entry.setAesGenerateUniqueKeys(p);
        }

    }

    public boolean getAesGenerateUniqueKeys() {
        return this.aesGenerateUniqueKeys;
    }

    /**
     * Clearing archiveData makes openArchive use the newly named file rather than bytes given
     * earlier, unless an input stream is set.
     */
    @Override
    public void setArchiveFile(String s) throws KeyStoreException {
        super.setArchiveFile(s);
        this.archiveData = null;
    }

    /**
     * The archive to open, as bytes; used by openArchive when no input stream is set.
     */
    public void setArchiveData(byte[] data) {
        this.archiveData = data;
    }

    /**
     * Each key returns its current value as a string on a get, or applies the request's value on a
     * set. A set ends at the final return of an empty string. Files.FileHash and VerifyPassword
     * have no set branch, so a set of them changes nothing. Unmatched keys go to the superclass,
     * except UseIBM437AsDefaultEncoding, which is checked last.
     */
    @Override
    protected String handleConfig(ConfigRequest request) throws KeyStoreException {
        if (request.is("StartingOffset")) {
            if (request.isGet()) {
                return "" + this.getStartingOffset();
            }

            this.setStartingOffset(request.getLong());
        } else if (request.is("markastext")) {
            if (request.isGet()) {
                return "" + this.getMarkAsText();
            }

            this.setMarkAsText(request.getBoolean());
        } else if (request.is("writetoprogressevent")) {
            if (request.isGet()) {
                return "" + this.getWriteToProgressEvent();
            }

            this.setWriteToProgressEvent(request.getBoolean());
        } else if (request.is("enablestreamingencryption")) {
            if (request.isGet()) {
                return "" + this.getEnableStreamingEncryption();
            }

            this.setEnableStreamingEncryption(request.getBoolean());
        } else if (request.is("aesgenerateuniquekeys")) {
            if (request.isGet()) {
                return "" + this.getAesGenerateUniqueKeys();
            }

            this.setAesGenerateUniqueKeys(request.getBoolean());
        } else if (request.is("ignoreversion")) {
            if (request.isGet()) {
                return "" + this.ignoreVersion;
            }

            this.ignoreVersion = request.getBoolean();
        } else if (request.is("Files.CompressionLevel")) {
            if (request.isGet() && request.getIndex() < this.files.size()) {
                return "" + ((ZipFileEntry)this.files.get(request.getIndex())).getCompressionLevel();
            }

            // A get out of range returns "", as for Files.FileHash, instead of falling into the set.
            if (request.isGet()) {
                return "";
            }

            ((ZipFileEntry)this.files.get(request.getIndex())).setCompressionLevel(request.getInt());
        } else if (request.is("Files.Salt")) {
            if (request.isGet() && request.getIndex() < this.files.size()) {
                return CharSetUtil.toHex(CharSetUtil.takeBytes(8, ((ZipFileEntry)this.files.get(request.getIndex())).getSalt()));
            }

            // A get out of range returns "", as for Files.FileHash, instead of falling into the set.
            if (request.isGet()) {
                return "";
            }

            byte[] salt = CharSetUtil.fitBytes(8, CharSetUtil.fromHex(request.getString()));
            ((ZipFileEntry)this.files.get(request.getIndex())).setSalt(salt);
        } else if (request.is("UseFileModifiedByte")) {
            if (request.isGet()) {
                return "" + this.useFileModifiedByte;
            }

            this.useFileModifiedByte = request.getBoolean();
        } else if (request.is("InheritPermissions")) {
            if (request.isGet()) {
                return "" + this.inheritPermissions;
            }

            this.inheritPermissions = request.getBoolean();
        } else if (request.is("CompressionMethod")) {
            if (request.isGet()) {
                return "" + this.getCompressionMethod();
            }

            this.setCompressionMethod(request.getInt());
        } else if (request.is("SubAllocSize")) {
            if (request.isGet()) {
                return "" + this.getSubAllocSize();
            }

            this.setSubAllocSize(request.getInt());
        } else if (request.is("MaximumModelOrder")) {
            if (request.isGet()) {
                return "" + this.getMaximumModelOrder();
            }

            this.setMaximumModelOrder(request.getInt());
        } else if (request.is("BlockSize")) {
            if (request.isGet()) {
                return "" + this.blockSize;
            }

            this.blockSize = request.getInt();
        } else if (request.is("CloseArchiveAfterCompress")) {
            if (request.isGet()) {
                return "" + this.getCloseArchiveAfterCompress();
            }

            this.setCloseArchiveAfterCompress(request.getBoolean());
        } else if (request.is("Files.FileHash")) {
            // The hash returned is the one processEntry copied from writeEntry's result, present
            // only when a hash algorithm was configured at write time.
            if (request.isGet() && request.getIndex() < this.files.size()) {
                return ((ZipFileEntry)this.files.get(request.getIndex())).getFileHash();
            }
        } else if (request.is("forceZip64Format")) {
            if (request.isGet()) {
                return "" + this.forceZip64;
            }

            this.forceZip64 = request.getBoolean();
        } else if (request.is("usePlatformCompressionApi")) {
            if (request.isGet()) {
                return "" + this.usePlatformCompressionApi;
            }

            this.usePlatformCompressionApi = request.getBoolean();
        } else if (request.is("EnableDeleteFileEvents")) {
            if (request.isGet()) {
                return "" + this.enableDeleteFileEvents;
            }

            this.enableDeleteFileEvents = request.getBoolean();
        } else if (request.is("VerifyPassword")) {
            // Runs testEntries on the requested index, so a negative index checks every entry; the
            // reply is the text true or false.
            if (request.isGet()) {
                int index = request.getIndex();
                return "" + this.testEntries(index);
            }
        } else {
            if (!request.is("UseIBM437AsDefaultEncoding")) {
                return super.handleConfig(request);
            }

            if (request.isGet()) {
                return "" + this.useIbm437;
            }

            this.useIbm437 = request.getBoolean();
        }

        return "";
    }

    /**
     * The CRC is set on the entry before putEntry, so the data is read here once and then made
     * readable again for the write that follows. A file path is simply reopened later, a markable
     * stream is reset to its mark, and any other stream is skipped back by the byte count read.
     */
    private long computeCrc(String path, InputStream stream) throws IOException {
        if (stream == null) {
            FileInputStream in = new FileInputStream(path);
            byte[] buffer = new byte[this.bufferSize];
            int count = 0;
            Crc32Checksum crc = new Crc32Checksum();

            while((count = in.read(buffer, 0, this.bufferSize)) != -1) {
                crc.update(buffer, 0, count);
            }

            in.close();
            return crc.getValue();
        } else if (stream.markSupported()) {
            // The read limit for the mark is the byte count available at this moment plus one.
            stream.mark(stream.available() + 1);
            byte[] buffer = new byte[this.bufferSize];
            int count = 0;
            Crc32Checksum crc = new Crc32Checksum();

            while((count = stream.read(buffer, 0, this.bufferSize)) != -1) {
                crc.update(buffer, 0, count);
            }

            stream.reset();
            return crc.getValue();
        } else {
            long total = 0L;
            byte[] buffer = new byte[this.bufferSize];
            int count = 0;
            Crc32Checksum crc = new Crc32Checksum();

            while((count = stream.read(buffer, 0, this.bufferSize)) != -1) {
                total += count;
                crc.update(buffer, 0, count);
            }

            // The stream is rewound by skipping back over everything that was read.
            if (Math.abs(stream.skip(-total)) != total) {
                throw new KeyStoreException(106, "The input stream does not support seeking. Please use a stream that supports seeking.");
            } else {
                return crc.getValue();
            }
        }
    }

    /**
     * Writes one entry to output and returns its ZipEntry, or null when aborted during the copy.
     * Example: a level of -1 with compressionMethod 0 takes the archive's compressionLevel; if
     * that is 6, the entry gets method 8 and the output level 6. A resolved level of 0 always
     * stores the data as method 0 with version 10.
     */
    public ZipEntry writeEntry(String name, String sourcePath, int attributes, String entryComment, InputStream source, long lastModified, ZipOutput output, int encryptionAlgorithm, String entryPassword, boolean aesUniqueKeys, int level, boolean readFromFile, byte[] salt) throws IOException, KeyStoreException {
        // Progress is fired once per chunk in the copy loop only for these two output types; other
        // outputs get no progress call from that loop.
        boolean seekableOutput = output instanceof RandomAccessZipOutput || output instanceof BufferedZipOutput;
        ZipEntry item = new ZipEntry(name);
        // The file's own modification time is used only when the data comes from the file; a
        // supplied stream uses the lastModified argument.
        if (source == null && readFromFile) {
            item.setLastModified((new File(sourcePath)).lastModified());
        } else {
            item.setLastModified(lastModified);
        }

        item.setAttributes(attributes);
        item.setComment(entryComment);
        item.setTextMode(getMarkAsText());
        // A directory path or attribute bit 16 sends the entry to the else branch, which writes an
        // empty stored entry with zero sizes and copies no data.
        if (!isDirectory(sourcePath) && (attributes & 16) != 16) {
            if (level < 0) {
                level = this.compressionLevel;
            }

            item.setCompressionLevel(level);
            if (level == 0) {
                item.setCompressionMethod(0);
                item.setVersionNeeded(10);
            } else {
                switch (this.compressionMethod) {
                    case 0:
                        item.setCompressionMethod(8);
                        output.setCompressionLevel(level);
                        break;
                    case 1:
                        item.setCompressionMethod(98);
                        break;
                    case 2:
                        item.setCompressionMethod(12);
                }
            }

            // The archive password wins over the entry password, and when it is set, the archive's
            // unique-key flag and encryption strength are used too; otherwise the entry's own
            // values apply. Example: with an empty archive password, an entry password and
            // algorithm 0, the entry is encrypted and its CRC is computed up front unless
            // useFileModifiedByte is on.
            if (!this.password.equals("") || !entryPassword.equals("")) {
                item.setEncoding(this.encoding);
                item.setPassword(this.password.equals("") ? entryPassword : this.password);
                item.setEncrypted(true);
                item.setAesGenerateUniqueKeys(this.password.equals("") ? aesUniqueKeys : this.aesGenerateUniqueKeys);
                item.setSalt(salt);
                int strength = this.password.equals("") ? encryptionAlgorithm : this.encryption;
                if (strength == 0) {
                    if (!this.useFileModifiedByte) {
                        item.setCrc(this.computeCrc(sourcePath, source));
                    } else {
                        item.setUseModifiedByte(true);
                    }
                } else {
                    item.setEncryptionStrength(strength);
                }
            }

            // A stream whose available() is at least Integer.MAX_VALUE turns on Zip64 for both the
            // entry and the output. A file longer than 4,200,000,000 bytes marks only the entry,
            // and forceZip64 marks every entry.
            if (source != null) {
                if (source.available() >= Integer.MAX_VALUE) {
                    item.setZip64(true);
                    output.setZip64(true);
                }
            } else if ((new File(sourcePath)).length() > 4200000000L) {
                item.setZip64(true);
            }

            if (this.forceZip64) {
                item.setZip64(true);
            }

            output.putEntry(item);
            // A file source is opened only now, after putEntry, and is closed in the finally block
            // below just like a stream the caller supplied.
            if (source == null && readFromFile) {
                source = new FileInputStream(sourcePath);
            }

            if (source != null) {
                BufferedTransform digest = null;
                // An unsupported hash algorithm fails the entry with code 300 before any data is
                // copied.
                if (!CharSetUtil.isNullOrEmpty(this.getHashAlgorithm())) {
                    try {
                        digest = CipherFactory.createDigest(this.getHashAlgorithm());
                    } catch(CryptoException e) {
                        throw new KeyStoreException(300, "Not supported hash algorithm:" + this.getHashAlgorithm());
                    }
                }

                byte[] buffer = new byte[this.bufferSize];
                int num = 0;
                byte[] hashOutput = new byte[this.bufferSize];

                try {
                    // The loop stops at end of stream or as soon as aborted is set. Each chunk is
                    // added to bytesProcessed, fed to the digest and written to the output, and
                    // doEvents runs between chunks.
                    while((num = source.read(buffer, 0, this.bufferSize)) != -1 && !this.aborted) {
                        this.bytesProcessed += num;
                        if (seekableOutput) {
                            this.fireProgress(null, 0, this.archiveFile, this.bytesProcessed);
                        }

                        if (num > 0 && digest != null) {
                            try {
                                digest.transformInto(buffer, 0, num, hashOutput, 0);
                            } catch(CryptoException e) {
                                throw new KeyStoreException(301, "Error computing hash:" + KeyStoreException.describe(e));
                            }
                        }

                        output.write(buffer, 0, num);
                        this.doEvents(0);
                    }

                    if (digest != null) {
                        try {
                            // Finishing the digest with an empty buffer completes the hash, and
                            // its result becomes the entry's file hash.
                            digest.transformFinal(this.emptyBuffer, 0, 0);
                        } catch(CryptoException e) {
                            throw new KeyStoreException(301, "Error computing hash:" + KeyStoreException.describe(e));
                        }

                        item.setFileHash(digest.getResult());
                    }
                } finally {
                    // The source is closed even when the caller supplied it, and also when a hash
                    // error is thrown.
                    source.close();
                }
            }

            // On abort closeEntry is skipped, and the null result tells processEntry not to record
            // any results.
            if (this.aborted) {
                return null;
            }

            output.closeEntry();
        } else {
            item.setCompressionMethod(0);
            item.setVersionNeeded(10);
            item.setCompressedSize(0L);
            item.setSize(0L);
            output.putEntry(item);
        }

        return item;
    }

    protected void processEntry(int index, ZipOutput output) throws IOException, KeyStoreException {
        // The skip flag is passed as a one-element array so fireBeginFile can set it. An entry
        // outside the root is forced to skip with warning 136 before that call.
        boolean[] skip = new boolean[]{this.shouldSkip(((ArchiveFileEntry)this.files.elementAt(index)).getSourcePath(), index)};
        if (!this.isInsideRoot(index)) {
            skip[0] = true;
            this.fireWarning("File has relative path outside the root folder.", 136, index, ((ArchiveFileEntry)this.files.elementAt(index)).getEntryName(), true);
        }

        this.fireBeginFile(index, skip);
        if (skip[0]) {
            return;
        }

        // For an entry with no input stream whose source path is a directory, the attributes are
        // reloaded from the file system before writing.
        if (((ArchiveFileEntry)this.files.elementAt(index)).getInputStream() == null) {
            if (isDirectory(((ArchiveFileEntry)this.files.elementAt(index)).getSourcePath())) {
                int fileAttributes = this.getFileAttributes(new File(((ArchiveFileEntry)this.files.elementAt(index)).getSourcePath()), true);
                ((ArchiveFileEntry)this.files.elementAt(index)).setAttributes(fileAttributes);
            }
        }

        int fileAttributes = ((ArchiveFileEntry)this.files.elementAt(index)).getAttributes();
        String entryPassword = ((ArchiveFileEntry)this.files.elementAt(index)).getPassword();
        if (entryPassword == null) {
            entryPassword = "";
        }

        // The prompt may replace the password in the array; the new value is used for this write
        // only and is not stored on the entry.
        String[] newPassword = new String[]{entryPassword};
        this.passwordPrompt(index, newPassword);
        if (!entryPassword.equals(newPassword[0])) {
            entryPassword = newPassword[0];
        }

        ZipEntry zipEntry = this.writeEntry(((ArchiveFileEntry)this.files.elementAt(index)).getEntryName(), ((ArchiveFileEntry)this.files.elementAt(index)).getSourcePath(), fileAttributes, ((ArchiveFileEntry)this.files.elementAt(index)).getComment(), ((ArchiveFileEntry)this.files.elementAt(index)).getInputStream(), ((ArchiveFileEntry)this.files.elementAt(index)).getLastModified(), output, ((ArchiveFileEntry)this.files.elementAt(index)).getEncryptionAlgorithm(), entryPassword, ((ArchiveFileEntry)this.files.get(index)).getAesGenerateUniqueKeys(), ((ArchiveFileEntry)this.files.get(index)).getCompressionLevel(), ((ArchiveFileEntry)this.files.get(index)).isFileSource(), ((ArchiveFileEntry)this.files.get(index)).getSalt());
        // Results are copied back only when not aborted, because writeEntry returns null in that
        // case.
        if (!this.aborted) {
            ((ArchiveFileEntry)this.files.get(index)).setCrc(zipEntry.getCrc());
            ((ArchiveFileEntry)this.files.elementAt(index)).setCompressedSize(zipEntry.getCompressedSize());
            ((ArchiveFileEntry)this.files.elementAt(index)).setSize(zipEntry.getSize());
            ((ArchiveFileEntry)this.files.elementAt(index)).setProcessed(true);
            ((ArchiveFileEntry)this.files.elementAt(index)).setFileHash(zipEntry.getFileHash());
            this.fireEndFile(index);
        }
    }

    /**
     * Builds a new compressor on every call; saveArchive requests one for each new save and each
     * append, so a changed compressionMethod takes effect on the next append.
     */
    public Compressor createCompressor() {
        Compressor compressor;
        switch (this.compressionMethod) {
            case 0:
                compressor = new DeflateCompressor();
                break;
            case 1:
                compressor = new PpmdCompressor(this.getMaximumModelOrder(), this.getSubAllocSize());
                break;
            case 2:
                compressor = new Bzip2Compressor(this.blockSize);
                break;
            default:
                compressor = new DeflateCompressor();
        }

        return compressor;
    }

    /**
     * Creates the archive or appends to it, writes every selected entry, and finishes the archive
     * unless closeArchiveAfterCompress is false. With that flag false, each call leaves the output
     * open and the next call appends to it; a call made with the flag true finishes and closes it.
     */
    public void saveArchive() throws KeyStoreException {
        try {
            if (this.archiveState == stateIdle) {
                // A false result from prepareCompress ends the save before any output is created.
                if (!this.prepareCompress()) {
                    return;
                }

                this.state = 2;
                File outputFile = this.archiveFile.equals("") ? null : new File(this.archiveFile);
                Compressor compr = this.createCompressor();
                // A caller stream in streaming mode gets this writer as its callback, while a
                // caller stream otherwise gets none. Streaming with no file name gets a null
                // stream, and streaming with a file writes through a FileOutputStream. Everything
                // else uses a random-access file opened for reading and writing.
                if (this.streaming && this.outputStream != null) {
                    this.zipOutput = new StreamZipOutput(this.outputStream, compr, this.encoding, this);
                } else if (this.outputStream != null) {
                    this.zipOutput = new StreamZipOutput(this.outputStream, compr, this.encoding, null);
                } else if (this.streaming && outputFile == null) {
                    this.zipOutput = new StreamZipOutput(null, compr, this.encoding, this);
                } else if (this.streaming) {
                    this.zipOutput = new StreamZipOutput(new FileOutputStream(outputFile), compr, this.encoding, this);
                } else {
                    this.zipOutput = new RandomAccessZipOutput(new RandomAccessFile(outputFile, "rw"), compr, this.encoding);
                }

                this.zipOutput.setStartingOffset(this.getStartingOffset());
                this.zipOutput.setCentralDirectory(true);
                this.zipOutput.setComment(this.comment);
                // Zip64 is switched on for the whole archive when the total size exceeds
                // 4,200,000,000 bytes, when it is forced, or when there are 65,534 or more
                // entries.
                if (this.totalSize > 4200000000L || this.forceZip64) {
                    this.zipOutput.setZip64(true);
                }

                if (this.files.size() >= 65534) {
                    this.zipOutput.setZip64(true);
                }

                // An archive-wide password combined with stream output is refused with code 106
                // unless streaming encryption is enabled; passwords set only on entries are not
                // checked here.
                if (!this.password.equals("") && (this.streaming || this.outputStream != null) && !this.streamingEncryption) {
                    this.throwError(106, "Streaming not supported while encrypting zip files.");
                }

                if (!this.getCloseArchiveAfterCompress()) {
                    this.archiveState = stateOpen;
                }
            } else {
                // The open output is reused with a fresh compressor; the starting offset, comment
                // and Zip64 settings are not reapplied on this path.
                this.prepareAppend();
                this.zipOutput.setCompressor(this.createCompressor());
            }

            for(int i = 0; i < this.files.size(); ++i) {
                // Unselected entries are skipped, and once aborted is set no further entries are
                // written.
                if (this.selected[i] && !this.aborted) {
                    this.processEntry(i, this.zipOutput);
                }
            }

            if (this.getCloseArchiveAfterCompress()) {
                // finishArchive is skipped after an abort, but the output is still closed below.
                if (!this.aborted) {
                    this.zipOutput.finishArchive();
                }

                // A caller-supplied stream is closed only when closeStream is set.
                if (this.outputStream == null || this.closeStream) {
                    this.zipOutput.close();
                }

                this.zipOutput = null;
                this.archiveState = stateIdle;
            }
        } catch(Exception e) {
            // Any failure returns to the idle state and closes the output under the same rule as
            // the normal path. A KeyStoreException is rethrown as is, an IOException goes to
            // handleIOException, and anything else is wrapped with code 700 and its class name.
            this.archiveState = stateIdle;

            try {
                if (this.outputStream == null || this.closeStream) {
                    if (this.zipOutput != null) {
                        this.zipOutput.close();
                    }
                }
            } catch(Exception ignored) {
            }

            this.state = 0;
            if (!(e instanceof IOException)) {
                if (e instanceof KeyStoreException) {
                    throw (KeyStoreException)e;
                }

                String typeName = e.getClass().getName();
                String message = "Unknown exception type (" + typeName + "): " + KeyStoreException.describe(e);
                throw new KeyStoreException(700, message);
            }

            this.handleIOException((IOException)e);
        }

        this.state = 0;
        // After an abort the partial archive file is deleted, and reset restores the defaults,
        // which also clears the password.
        if (this.aborted) {
            // The output left open for an append is closed first, so that the file can be deleted.
            // Errors from the close and the delete are ignored.
            try {
                if (this.archiveState == stateOpen && (this.outputStream == null || this.closeStream)) {
                    this.archiveState = stateIdle;
                    this.zipOutput.close();
                }

                (new File(this.archiveFile)).delete();
            } catch(Exception e) {
            }

            this.reset();
        }

    }

    /**
     * Example: an empty encoding with useIbm437 true resolves to IBM437; with the flag false, the
     * unset encoding is returned unchanged.
     */
    private String resolveEncoding() {
        if (!CharSetUtil.isNullOrEmpty(this.encoding)) {
            return this.encoding;
        } else {
            return this.useIbm437 ? "IBM437" : this.encoding;
        }
    }

    /**
     * Rebuilds files from the reader with one entry per archive entry, in order, so each index in
     * files matches the reader's index, which extractFile relies on. Each entry gets the current
     * archive password and is marked processed, and the archive's comment replaces the stored one.
     */
    private void loadEntries(ZipArchive archive) throws IOException {
        this.files.clear();
        for(int count = 0; count < archive.entryCount; ++count) {
            ZipEntry item = archive.getEntry(count);
            this.addFileEntry();
            ((ArchiveFileEntry)this.files.elementAt(count)).setLastModified(item.getLastModified());
            ((ArchiveFileEntry)this.files.elementAt(count)).setEntryName(normalizeName(item.getName()).replace('\u00a0', '\u00e1'));
            ((ArchiveFileEntry)this.files.elementAt(count)).setSourcePath(toLocalPath(item.getName()).replace('\u00a0', '\u00e1'));
            ((ArchiveFileEntry)this.files.elementAt(count)).setCompressedSize(item.getCompressedSize());
            ((ArchiveFileEntry)this.files.elementAt(count)).setSize(item.getSize());
            ((ArchiveFileEntry)this.files.elementAt(count)).setAttributes(item.getAttributes());
            ((ArchiveFileEntry)this.files.elementAt(count)).setModifiedDate(item.getModifiedDate());
            ((ArchiveFileEntry)this.files.elementAt(count)).setPassword(this.password);
            ((ArchiveFileEntry)this.files.elementAt(count)).setEncrypted(item.isEncrypted());
            ((ArchiveFileEntry)this.files.elementAt(count)).setCrc(item.getCrc());
            ((ArchiveFileEntry)this.files.elementAt(count)).setEncryptionStrength(item.hasEncryptionStrength() ? item.getEncryptionStrength() : 0);
            ((ArchiveFileEntry)this.files.elementAt(count)).setProcessed(true);
        }

        this.comment = archive.comment;
        this.entriesLoaded = true;
    }

    @Override
    public void openArchive() throws KeyStoreException {
        // A busy component is refused with code 125 before any state changes.
        if (this.isBusy()) {
            this.throwError(125, "Component is busy.");
        }

        this.state = 1;
        try {
            // An earlier reader is resumed before it is replaced.
            if (this.reader != null) {
                this.finishReader();
            }

            // The source is chosen in order: an input stream, then non-empty archiveData, then the
            // archive file name, which must not be empty (code 119).
            if (this.inputStream != null) {
                this.reader = new ZipArchive(this.inputStream, this.resolveEncoding(), this.listener, this.ignoreVersion);
            } else if (this.archiveData != null && this.archiveData.length != 0) {
                this.reader = new ZipArchive(this.archiveData, this.resolveEncoding(), this.listener, this.ignoreVersion);
            } else {
                if (this.archiveFile.equals("")) {
                    this.throwError(119, "A valid archive filename must be specified.");
                }

                this.reader = new ZipArchive(this.archiveFile, this.resolveEncoding(), this.listener, this.ignoreVersion);
            }

            this.reader.setNativeInflate(this.usePlatformCompressionApi);
            this.loadEntries(this.reader);
            // The reader stays suspended until an extraction or test needs it; prepareExtract
            // reloads it and finishExtract suspends it again.
            this.reader.suspend();
        } catch(Exception e) {
            // On failure the entry list and selection are cleared, so no entries from a partly
            // read archive remain.
            this.files.clear();
            this.resetSelection();
            this.handleException(e);
        }

    }

    @Override
    protected void applyEntryPassword(int index) throws KeyStoreException {
        String entryPassword = ((ArchiveFileEntry)this.files.get(index)).getPassword();
        if (!entryPassword.equals("")) {
            this.reader.setPassword(this.passwordBytes(entryPassword));
        }

    }

    @Override
    protected void prepareExtract() throws IOException, KeyStoreException {
        this.reader.reloadIfModified();
    }

    @Override
    protected void finishExtract() throws IOException {
        this.reader.suspend();
    }

    protected void finishReader() throws IOException {
        if (this.reader != null) {
            this.reader.resume();
        }

    }

    @Override
    protected void extractFile(int index) throws KeyStoreException {
        try {
            // An entry with attribute bit 16 only creates its folder. This happens only when
            // writing to disk, with no output stream and a non-empty path; if mkdirs fails, the
            // error is code 113.
            if ((this.reader.getEntry(index).getAttributes() & 16) != 0) {
                if (((ArchiveFileEntry)this.files.elementAt(index)).getSourcePath().length() > 0 && this.writeToDisk && ((ArchiveFileEntry)this.files.elementAt(index)).getOutputStream() == null) {
                    String path = this.extractPath + ((ArchiveFileEntry)this.files.elementAt(index)).getSourcePath();
                    // A folder that would resolve outside extractPath is skipped with warning 136
                    // and is not created.
                    if (!this.isWithinFolder(this.extractPath, path)) {
                        this.fireWarning("File has relative path outside the root folder.", 136, index, ((ArchiveFileEntry)this.files.elementAt(index)).getEntryName(), true);
                        return;
                    }

                    if (!(new File(path)).exists()) {
                        if (!(new File(path)).mkdirs()) {
                            this.throwError(113, "Failed to create necessary directories.");
                        }
                    }
                }
            } else {
                boolean extracted = this.extractEntry(((ArchiveFileEntry)this.files.elementAt(index)).getSourcePath(), ((ArchiveFileEntry)this.files.elementAt(index)).getEntryName(), this.reader.getInputStream(index), this.reader.getEntry(index).getLastModified(), index, ((ArchiveFileEntry)this.files.elementAt(index)).getOutputStream());
                // Attributes are applied to the extracted file only when it went to disk, the copy
                // succeeded and nothing was aborted.
                if (((ArchiveFileEntry)this.files.elementAt(index)).getOutputStream() == null && extracted && !this.aborted) {
                    if (this.writeToDisk) {
                        if (!((ArchiveFileEntry)this.files.elementAt(index)).getSourcePath().equals("")) {
                            this.setFileAttributes((new File(this.extractPath + ((ArchiveFileEntry)this.files.elementAt(index)).getSourcePath())), ((ArchiveFileEntry)this.files.elementAt(index)).getAttributes());
                        }
                    }
                }
            }
        } catch(IOException e) {
            this.handleIOException(e);
        } catch(KeyStoreException e) {
            // Code 105 asks the listener for a password and retries the entry.
            if (e.getCode() != 105) {
                throw e;
            }

            String[] newPassword = new String[]{""};
            this.passwordPrompt(index, newPassword);
            // An empty reply rethrows the original error. A non-empty one is stored on the entry,
            // given to the reader and the extraction retried, which repeats for as long as the
            // listener supplies passwords that keep failing.
            if (newPassword[0].length() == 0) {
                throw e;
            }

            ((ArchiveFileEntry)this.files.get(index)).setPassword(newPassword[0]);
            this.applyEntryPassword(index);
            this.extractFile(index);
        }

    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the test. The trailing
     * separator stops a sibling such as /data/out2 from matching a base of /data/out, and an empty
     * or null base means the current directory.
     */
    private boolean isWithinFolder(String base, String path) throws IOException {
        String root = (new File(base == null || base.length() == 0 ? "." : base)).getCanonicalPath();
        String target = (new File(path)).getCanonicalPath();
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        return target.equals(root) || target.startsWith(prefix);
    }

    @Override
    protected void releaseArchive() throws IOException {
        if (this.reader != null) {
            this.finishReader();
        }

    }

    /**
     * Besides the superclass reset, setPassword clears the password on every entry, and
     * archiveState returns to idle.
     */
    @Override
    public void reset() throws KeyStoreException {
        super.reset();
        this.setPassword("");
        this.setArchiveComment("");
        this.setMarkAsText(false);
        this.startingOffset = 0L;
        this.entriesLoaded = false;
        this.usePlatformCompressionApi = isPlatformCompressionDefault();
        this.forceZip64 = false;
        this.enableDeleteFileEvents = false;
        this.archiveState = stateIdle;
    }

    /**
     * Returns false as soon as an encrypted entry's data stream cannot be opened, while
     * unencrypted entries always pass. A negative index tests every entry; an index past the end
     * tests none and returns true.
     */
    public boolean testEntries(int index) {
        boolean valid = true;
        if (!this.entriesLoaded) {
            this.openArchive();
        }

        try {
            // Errors outside the per-entry check, such as from reloadIfModified, are swallowed and
            // leave the result as it was, and the reader is suspended again in every case.
            this.reader.reloadIfModified();

            for(int j = 0; j < this.reader.entries.length; ++j) {
                if (index < 0 || index == j) {
                    ZipEntry entry = this.reader.entries[j];
                    // The entry's password is applied first, so opening the stream acts as the
                    // password check for that entry.
                    this.applyEntryPassword(j);
                    if (entry.isEncrypted()) {
                        InputStream stream = null;

                        try {
                            stream = this.reader.getInputStream(j);
                        } catch(Exception e) {
                            valid = false;
                            break;
                        } finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                } catch(Exception e) {
                                }
                            }

                        }
                    }
                }
            }
        } catch(Exception e) {
        } finally {
            try {
                this.reader.suspend();
            } catch(Exception e) {
            }

        }

        return valid;
    }

    /**
     * The password travels in a one-element array so the listener can write a replacement into it;
     * without a ZipEventListener the array is left untouched.
     */
    public void passwordPrompt(int index, String[] password) {
        if (this.listener != null && this.listener instanceof ZipEventListener) {
            this.listener.passwordPrompt(index, password);
        }

    }
}
