package PrileZo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * The base of an archive component: the list of entries (files), where the archive is (a file,
 * a stream, or the progress event), the events, and the extraction loop. A subclass opens and
 * writes its format through the hooks: openArchive loads files from an archive, extractFile
 * extracts one entry through extractEntry, prepareCompress and prepareAppend start a write.
 * Errors are KeyStoreExceptions with a code (104 I/O, 105 password, 113 folders, 119 no archive
 * named, 125 busy, 700 unexpected).
 */
public abstract class ArchiveComponent implements ArchiveEvents {
    protected ZipEventListener listener = null;
    protected Vector files = new Vector();
    protected boolean[] selected = new boolean[0];
    protected String archiveFile = "";
    protected String encoding = "";
    protected int bufferSize = 65536;
    protected int compressionLevel = 6;
    protected boolean aborted = false;
    protected byte[] emptyBuffer = new byte[0];
    /** 0 idle, 1 an archive is open for reading, 2 writing. */
    protected int state = 0;
    protected boolean streaming = false;
    protected boolean writeToDisk = true;
    protected OutputStream outputStream = null;
    protected InputStream inputStream = null;
    protected boolean closeStream = false;
    protected long totalSize = 0L;
    protected long bytesProcessed = 0L;
    protected String extractPath = "";
    private String hashAlgorithm = "";

    /**
     * owner is the object that hosts the component; nothing here uses it.
     */
    public ArchiveComponent(Object owner) {
    }

    public abstract Vector getFileEntries();

    /**
     * Appends an empty entry of the subclass's kind to files.
     */
    protected abstract void addFileEntry();

    public abstract void openArchive() throws KeyStoreException;

    protected abstract void applyEntryPassword(int index) throws KeyStoreException;

    protected abstract void prepareExtract() throws IOException, KeyStoreException;

    protected abstract void finishExtract() throws IOException;

    protected abstract void extractFile(int index) throws KeyStoreException;

    protected abstract void releaseArchive() throws IOException;

    /**
     * Lets go of an archive that is open for reading.
     */
    public void setArchiveFile(String s) throws KeyStoreException {
        try {
            this.releaseArchive();
        } catch(IOException e) {
            this.handleIOException(e);
        }

        this.archiveFile = s == null ? "" : s;
    }

    /**
     * The stream the archive is written to instead of archiveFile.
     */
    public void setOutputStream(OutputStream stream) {
        this.outputStream = stream;
    }

    /**
     * The stream the archive is read from instead of archiveFile.
     */
    public void setInputStream(InputStream stream) {
        this.inputStream = stream;
    }

    /**
     * The folder entries are extracted under; empty for the current folder.
     */
    public void setExtractPath(String path) {
        this.extractPath = path == null || path.length() == 0 || path.endsWith(File.separator) ? (path == null ? "" : path) : path + File.separator;
    }

    /**
     * When on, a written archive (with no archive file named) and extracted data go to the
     * listener's progress event instead of a file.
     */
    public boolean getWriteToProgressEvent() {
        return this.streaming;
    }

    public void setWriteToProgressEvent(boolean p) {
        this.streaming = p;
        this.writeToDisk = !p;
    }

    /**
     * The digest (MD5, SHA1, SHA256, ...) computed over each entry's data while writing; empty for
     * none.
     */
    public String getHashAlgorithm() {
        return this.hashAlgorithm;
    }

    public boolean isBusy() {
        return this.state == 2;
    }

    /**
     * Stops the write or extraction under way after the current buffer.
     */
    public void abort() {
        this.aborted = true;
    }

    /**
     * Reads ("Name" or "Name[index]") or sets ("Name=value") a setting; see handleConfig.
     */
    public String config(String setting) throws KeyStoreException {
        return this.handleConfig(new ConfigRequest(setting));
    }

    /**
     * The settings of every component: Encoding (of names, comments and passwords),
     * HashAlgorithm, and CloseStream (whether a caller's output stream is closed after a write).
     */
    protected String handleConfig(ConfigRequest request) throws KeyStoreException {
        if (request.is("Encoding")) {
            if (request.isGet()) {
                return this.encoding;
            }

            this.encoding = request.getString();
        } else if (request.is("HashAlgorithm")) {
            if (request.isGet()) {
                return this.hashAlgorithm;
            }

            this.hashAlgorithm = request.getString();
        } else if (request.is("CloseStream")) {
            if (request.isGet()) {
                return "" + this.closeStream;
            }

            this.closeStream = request.getBoolean();
        } else {
            this.throwError(0, "Unknown configuration setting: " + request.getName());
        }

        return "";
    }

    /**
     * Adds a file, or a folder with everything under it, to files. Entry names start at the
     * given file or folder; folder entries end with "/".
     */
    public void includeFiles(String path) throws KeyStoreException {
        File source = new File(path);
        if (!source.exists()) {
            this.throwError(0, "File not found: " + path);
        }

        this.includeTree(source, source.getName());
        this.resetSelection();
    }

    private void includeTree(File source, String name) {
        boolean directory = source.isDirectory();
        this.addFileEntry();
        ArchiveFileEntry entry = (ArchiveFileEntry)this.files.lastElement();
        entry.setEntryName(directory ? name + "/" : name);
        entry.setSourcePath(source.getPath());
        entry.setFileSource(true);
        entry.setAttributes(this.getFileAttributes(source, directory));
        entry.setLastModified(source.lastModified());
        File[] children = directory ? source.listFiles() : null;
        if (children != null) {
            Arrays.sort(children);
            for(File child : children) {
                this.includeTree(child, name + "/" + child.getName());
            }
        }
    }

    public void extractAll() throws KeyStoreException {
        this.extract(null);
    }

    /**
     * Extracts the entry of that name, or every entry under it when the name ends with "/" (all
     * of them when it is null). Opens the archive first when files is empty.
     */
    public void extract(String name) throws KeyStoreException {
        if (this.files.isEmpty()) {
            this.openArchive();
        }

        if (this.isBusy()) {
            this.throwError(125, "Component is busy.");
        }

        this.aborted = false;
        this.bytesProcessed = 0L;
        try {
            this.prepareExtract();
            for(int i = 0; i < this.files.size() && !this.aborted; ++i) {
                String entryName = ((ArchiveFileEntry)this.files.get(i)).getEntryName();
                if (name == null || entryName.equals(name) || name.endsWith("/") && entryName.startsWith(name)) {
                    this.applyEntryPassword(i);
                    this.extractFile(i);
                }
            }
        } catch(IOException e) {
            this.handleIOException(e);
        } finally {
            try {
                this.finishExtract();
            } catch(IOException ignored) {
            }
        }
    }

    /**
     * Copies one entry's data to out, or when out is null to the file sourcePath under
     * extractPath (or to the progress event when not writing to disk). An entry whose name
     * leaves the root folder is skipped with warning 136. Returns false when skipped or aborted.
     * The data stream is always closed.
     */
    protected boolean extractEntry(String sourcePath, String entryName, InputStream data, long lastModified, int index, OutputStream out) throws IOException, KeyStoreException {
        try {
            boolean[] skip = new boolean[]{!this.isInsideRoot(index)};
            if (skip[0]) {
                this.fireWarning("File has relative path outside the root folder.", 136, index, entryName, true);
            } else {
                this.fireBeginFile(index, skip);
            }

            if (skip[0]) {
                return false;
            }

            File target = null;
            OutputStream sink = out;
            if (sink == null && this.writeToDisk) {
                target = new File(this.extractPath + sourcePath);
                File parent = target.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    this.throwError(113, "Failed to create necessary directories.");
                }

                sink = new FileOutputStream(target);
            }

            try {
                byte[] buffer = new byte[this.bufferSize];
                int count;
                while(!this.aborted && (count = data.read(buffer, 0, this.bufferSize)) != -1) {
                    this.bytesProcessed += count;
                    if (sink != null) {
                        sink.write(buffer, 0, count);
                    }

                    this.fireProgress(sink == null ? buffer : null, count, entryName, this.bytesProcessed);
                    this.doEvents(0);
                }
            } finally {
                if (target != null) {
                    sink.close();
                }
            }

            if (this.aborted) {
                if (target != null) {
                    target.delete();
                }

                return false;
            }

            if (target != null && lastModified > 0L) {
                target.setLastModified(lastModified);
            }

            this.fireEndFile(index);
            return true;
        } finally {
            data.close();
        }
    }

    /**
     * Starts a write: checks there is somewhere to write, selects every entry and sums the sizes.
     * Returns false when there is nothing to write.
     */
    protected boolean prepareCompress() throws KeyStoreException {
        if (this.isBusy()) {
            this.throwError(125, "Component is busy.");
        }

        if (this.archiveFile.equals("") && this.outputStream == null && !this.streaming) {
            this.throwError(119, "A valid archive filename must be specified.");
        }

        this.resetSelection();
        this.startWrite();
        return !this.files.isEmpty();
    }

    /**
     * Starts a write that adds to the archive left open: selects the entries not written yet.
     */
    protected void prepareAppend() {
        this.selected = new boolean[this.files.size()];
        for(int i = 0; i < this.selected.length; ++i) {
            this.selected[i] = !((ArchiveFileEntry)this.files.get(i)).isProcessed();
        }

        this.startWrite();
    }

    private void startWrite() {
        this.aborted = false;
        this.bytesProcessed = 0L;
        this.totalSize = 0L;
        for(int i = 0; i < this.files.size(); ++i) {
            ArchiveFileEntry entry = (ArchiveFileEntry)this.files.get(i);
            if (this.selected[i] && entry.isFileSource()) {
                this.totalSize += (new File(entry.getSourcePath())).length();
            }
        }
    }

    /**
     * Selects every entry of files.
     */
    protected void resetSelection() {
        this.selected = new boolean[this.files.size()];
        Arrays.fill(this.selected, true);
    }

    /**
     * True when the entry's source is the archive being written.
     */
    protected boolean shouldSkip(String sourcePath, int index) throws IOException {
        return !this.archiveFile.equals("") && !CharSetUtil.isNullOrEmpty(sourcePath) && (new File(sourcePath)).getCanonicalFile().equals((new File(this.archiveFile)).getCanonicalFile());
    }

    /**
     * False when the entry's name climbs out of the root folder with "..".
     */
    protected boolean isInsideRoot(int index) {
        int depth = 0;
        for(String part : normalizeName(((ArchiveFileEntry)this.files.get(index)).getEntryName()).split("/")) {
            if (part.equals("..")) {
                if (--depth < 0) {
                    return false;
                }
            } else if (!part.equals("") && !part.equals(".")) {
                ++depth;
            }
        }

        return true;
    }

    public static boolean isDirectory(String path) {
        return !CharSetUtil.isNullOrEmpty(path) && (new File(path)).isDirectory();
    }

    /**
     * An entry name with "/" separators and no leading "/".
     */
    public static String normalizeName(String name) {
        String result = name.replace('\\', '/');
        while(result.startsWith("/")) {
            result = result.substring(1);
        }

        return result;
    }

    /**
     * An entry name as a relative path of this system.
     */
    public static String toLocalPath(String name) {
        return normalizeName(name).replace('/', File.separatorChar);
    }

    /**
     * The JDK's zlib is the platform's compression.
     */
    public static boolean isPlatformCompressionDefault() {
        return true;
    }

    /**
     * DOS attributes: 16 directory or 32 archive, 1 read-only, 2 hidden.
     */
    protected int getFileAttributes(File file, boolean directory) {
        return (directory ? 16 : 32) | (file.canWrite() ? 0 : 1) | (file.isHidden() ? 2 : 0);
    }

    /**
     * Applies the read-only attribute to an extracted file.
     */
    protected void setFileAttributes(File file, int attributes) {
        if ((attributes & 1) != 0) {
            file.setWritable(false);
        }
    }

    /**
     * Events are delivered on the caller's thread as they happen, so there is nothing to pump.
     */
    protected void doEvents(int timeout) {
    }

    @Override
    public void fireBeginFile(int index, boolean[] skip) {
        if (this.listener != null) {
            this.listener.beginFile(index, skip);
        }
    }

    protected void fireEndFile(int index) {
        if (this.listener != null) {
            this.listener.endFile(index);
        }
    }

    protected void fireProgress(byte[] data, int length, String fileName, long processed) {
        if (this.listener != null) {
            this.listener.progress(data, length, fileName, processed);
        }
    }

    protected void fireWarning(String message, int code, int index, String entryName, boolean skipped) {
        if (this.listener != null) {
            this.listener.warning(message, code, index, entryName, skipped);
        }
    }

    protected void throwError(int code, String message) throws KeyStoreException {
        throw new KeyStoreException(code, message);
    }

    protected void handleIOException(IOException e) throws KeyStoreException {
        throw new KeyStoreException(e, 104, "An I/O exception has occurred: " + KeyStoreException.describe(e));
    }

    protected void handleException(Exception e) throws KeyStoreException {
        if (e instanceof KeyStoreException) {
            throw (KeyStoreException)e;
        } else if (e instanceof IOException) {
            this.handleIOException((IOException)e);
        } else {
            throw new KeyStoreException(e, 700, "Unknown exception type (" + e.getClass().getName() + "): " + KeyStoreException.describe(e));
        }
    }

    /**
     * Back to a new component: no entries, no archive, default settings.
     */
    public void reset() throws KeyStoreException {
        try {
            this.releaseArchive();
        } catch(IOException e) {
            this.handleIOException(e);
        }

        this.files.clear();
        this.resetSelection();
        this.archiveFile = "";
        this.encoding = "";
        this.compressionLevel = 6;
        this.aborted = false;
        this.state = 0;
        this.setWriteToProgressEvent(false);
        this.outputStream = null;
        this.inputStream = null;
        this.closeStream = false;
        this.totalSize = 0L;
        this.bytesProcessed = 0L;
        this.extractPath = "";
        this.hashAlgorithm = "";
    }
}
