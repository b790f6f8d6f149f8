package PrileZo;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Reads a zip archive from a file, a stream (read whole) or bytes: the central directory (Zip64
 * too) gives entries, entryCount and the archive comment, and getInputStream gives an entry's data,
 * decrypted with the password (error 105 when it is wrong or missing), inflated or BZip2
 * decoded, and checked against its CRC at the end. A file is opened only while it is used:
 * suspend lets it go, reloadIfModified opens it again and reloads the directory when the file has
 * changed.
 */
public class ZipArchive {
    public ZipEntry[] entries = new ZipEntry[0];
    public int entryCount = 0;
    public String comment = "";
    private final String fileName;
    private final byte[] data;
    private final String encoding;
    private final boolean ignoreVersion;
    private RandomAccessFile file = null;
    private long fileLength = 0L;
    private long fileTime = 0L;
    private byte[] password = new byte[0];

    /**
     * The listener is not used while reading: the component fires the events.
     */
    public ZipArchive(InputStream stream, String encoding, ZipEventListener listener, boolean ignoreVersion) throws IOException {
        this(stream.readAllBytes(), encoding, listener, ignoreVersion);
    }

    public ZipArchive(byte[] data, String encoding, ZipEventListener listener, boolean ignoreVersion) throws IOException {
        this(null, data, encoding, ignoreVersion);
    }

    public ZipArchive(String fileName, String encoding, ZipEventListener listener, boolean ignoreVersion) throws IOException {
        this(fileName, null, encoding, ignoreVersion);
    }

    private ZipArchive(String fileName, byte[] data, String encoding, boolean ignoreVersion) throws IOException {
        this.fileName = fileName;
        this.data = data;
        this.encoding = encoding;
        this.ignoreVersion = ignoreVersion;
        this.load();
    }

    static int get16(byte[] b, int at) {
        return b[at] & 255 | (b[at + 1] & 255) << 8;
    }

    static long get32(byte[] b, int at) {
        return (long)get16(b, at) | (long)get16(b, at + 2) << 16;
    }

    static long get64(byte[] b, int at) {
        return get32(b, at) | get32(b, at + 4) << 32;
    }

    private int readAt(long pos, byte[] b, int off, int len) throws IOException {
        if (this.data != null) {
            int count = (int)Math.min(len, this.data.length - pos);
            if (count <= 0) {
                return -1;
            }

            System.arraycopy(this.data, (int)pos, b, off, count);
            return count;
        }

        if (this.file == null) {
            this.open();
        }

        this.file.seek(pos);
        return this.file.read(b, off, len);
    }

    private byte[] readFully(long pos, int length) throws IOException {
        byte[] b = new byte[length];
        for(int done = 0; done < length; ) {
            int count = this.readAt(pos + done, b, done, length - done);
            if (count <= 0) {
                throw new EOFException("The zip archive is truncated.");
            }

            done += count;
        }

        return b;
    }

    private void open() throws IOException {
        this.file = new RandomAccessFile(this.fileName, "r");
        this.fileLength = this.file.length();
        this.fileTime = (new File(this.fileName)).lastModified();
    }

    private String decode(byte[] b, int at, int length, boolean utf8) {
        Charset charset = utf8 ? StandardCharsets.UTF_8 : CharSetUtil.isNullOrEmpty(this.encoding) ? Charset.defaultCharset() : Charset.forName(this.encoding);
        return new String(b, at, length, charset);
    }

    private void load() throws IOException {
        long length = this.data != null ? this.data.length : this.file == null ? (new File(this.fileName)).length() : this.file.length();
        int tailLength = (int)Math.min(length, 65557L);
        byte[] tail = this.readFully(length - tailLength, tailLength);
        int at = tailLength - 22;
        while(at >= 0 && get32(tail, at) != 0x06054b50L) {
            --at;
        }

        if (at < 0) {
            throw new ZipException("Not a zip archive: the end of central directory record is missing.");
        }

        long end = length - tailLength + at;
        long count = get16(tail, at + 10);
        long directorySize = get32(tail, at + 12);
        long directoryStart = get32(tail, at + 16);
        this.comment = this.decode(tail, at + 22, Math.min(get16(tail, at + 20), tailLength - at - 22), false);
        if (end >= 20L) {
            byte[] locator = this.readFully(end - 20L, 20);
            if (get32(locator, 0) == 0x07064b50L) {
                byte[] end64 = this.readFully(get64(locator, 8), 56);
                if (get32(end64, 0) == 0x06064b50L) {
                    count = get64(end64, 32);
                    directorySize = get64(end64, 40);
                    directoryStart = get64(end64, 48);
                }
            }
        }

        byte[] directory = this.readFully(directoryStart, (int)directorySize);
        ZipEntry[] list = new ZipEntry[(int)count];
        int p = 0;
        for(int i = 0; i < list.length; ++i) {
            if (p + 46 > directory.length || get32(directory, p) != 0x02014b50L) {
                throw new ZipException("The central directory of the zip archive is damaged.");
            }

            int flags = get16(directory, p + 8);
            int nameLength = get16(directory, p + 28);
            int extraLength = get16(directory, p + 30);
            int commentLength = get16(directory, p + 32);
            ZipEntry entry = new ZipEntry(this.decode(directory, p + 46, nameLength, (flags & 2048) != 0));
            entry.flags = flags;
            entry.setVersionNeeded(get16(directory, p + 6) & 255);
            entry.setCompressionMethod(get16(directory, p + 10));
            entry.setDosTime(get32(directory, p + 12));
            entry.setCrc(get32(directory, p + 16));
            entry.setCompressedSize(get32(directory, p + 20));
            entry.setSize(get32(directory, p + 24));
            entry.setTextMode((get16(directory, p + 36) & 1) != 0);
            entry.setAttributes((int)get32(directory, p + 38) & 255 | (entry.isDirectory() ? 16 : 0));
            entry.offset = get32(directory, p + 42);
            entry.setEncrypted((flags & 1) != 0);
            for(int x = p + 46 + nameLength; x + 4 <= p + 46 + nameLength + extraLength; x += 4 + get16(directory, x + 2)) {
                int q = x + 4;
                if (get16(directory, x) == 1) {
                    entry.setZip64(true);
                    if (entry.getSize() == 0xFFFFFFFFL) {
                        entry.setSize(get64(directory, q));
                        q += 8;
                    }

                    if (entry.getCompressedSize() == 0xFFFFFFFFL) {
                        entry.setCompressedSize(get64(directory, q));
                        q += 8;
                    }

                    if (entry.offset == 0xFFFFFFFFL) {
                        entry.offset = get64(directory, q);
                    }
                } else if (get16(directory, x) == 0x9901) {
                    entry.aesVendorVersion = get16(directory, q);
                    entry.setEncryptionStrength(64 + 64 * (directory[q + 4] & 255));
                    entry.aesMethod = get16(directory, q + 5);
                    entry.setCompressionMethod(entry.aesMethod);
                }
            }

            entry.setComment(this.decode(directory, p + 46 + nameLength + extraLength, commentLength, (flags & 2048) != 0));
            if (entry.getVersionNeeded() > 63 && !this.ignoreVersion) {
                throw new ZipException("Entry " + entry.getName() + " needs zip version " + entry.getVersionNeeded() / 10 + "." + entry.getVersionNeeded() % 10 + "; set IgnoreVersion to read it anyway.");
            }

            list[i] = entry;
            p += 46 + nameLength + extraLength + commentLength;
        }

        this.entries = list;
        this.entryCount = list.length;
    }

    public ZipEntry getEntry(int index) {
        return this.entries[index];
    }

    public void setPassword(byte[] password) {
        this.password = password;
    }

    /**
     * The JDK's Inflater is the only inflater here, so there is nothing to choose.
     */
    public void setNativeInflate(boolean nativeInflate) {
    }

    public void suspend() throws IOException {
        if (this.file != null) {
            this.file.close();
            this.file = null;
        }
    }

    /**
     * Lets the file go for good; the reader is not used after this.
     */
    public void resume() throws IOException {
        this.suspend();
    }

    public void reloadIfModified() throws IOException {
        if (this.fileName != null) {
            File current = new File(this.fileName);
            boolean changed = current.length() != this.fileLength || current.lastModified() != this.fileTime;
            this.suspend();
            this.open();
            if (changed) {
                this.load();
            }
        }
    }

    public InputStream getInputStream(int index) throws IOException {
        final ZipEntry entry = this.entries[index];
        byte[] local = this.readFully(entry.offset, 30);
        if (get32(local, 0) != 0x04034b50L) {
            throw new ZipException("The local header of " + entry.getName() + " is damaged.");
        }

        final long[] at = new long[]{entry.offset + 30L + get16(local, 26) + get16(local, 28), entry.getCompressedSize()};
        InputStream raw = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return this.read(one, 0, 1) == -1 ? -1 : one[0] & 255;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (at[1] <= 0L) {
                    return -1;
                }

                int count = ZipArchive.this.readAt(at[0], b, off, (int)Math.min(len, at[1]));
                if (count > 0) {
                    at[0] += count;
                    at[1] -= count;
                }

                return count;
            }
        };
        if (entry.isEncrypted()) {
            if (this.password.length == 0) {
                throw new KeyStoreException(105, "A password is required for " + entry.getName() + ".");
            }

            int check = (int)((entry.flags & 8) != 0 ? entry.getDosTime() >> 8 : entry.getCrc() >> 24) & 255;
            raw = ZipCipher.decrypt(raw, entry.getCompressedSize(), this.password, entry.getEncryptionStrength(), check);
        }

        InputStream plain;
        switch (entry.getCompressionMethod()) {
            case 0:
                plain = raw;
                break;
            case 8:
                plain = new InflaterInputStream(raw, new Inflater(true), 8192) {
                    private boolean ended = false;

                    @Override
                    protected void fill() throws IOException {
                        if (this.ended) {
                            throw new EOFException("Unexpected end of the deflated data of " + entry.getName() + ".");
                        }

                        this.len = this.in.read(this.buf, 0, this.buf.length);
                        if (this.len == -1) {
                            // Raw inflate may need one byte past the data to see the end.
                            this.buf[0] = 0;
                            this.len = 1;
                            this.ended = true;
                        }

                        this.inf.setInput(this.buf, 0, this.len);
                    }

                    @Override
                    public void close() throws IOException {
                        super.close();
                        this.inf.end();
                    }
                };
                break;
            case 12:
                plain = new BZip2CompressorInputStream(raw);
                break;
            default:
                throw new ZipException("Compression method " + entry.getCompressionMethod() + " of " + entry.getName() + " is not supported" + (entry.getCompressionMethod() == 98 ? " (PPMd)." : "."));
        }

        return new Checked(plain, raw, entry);
    }

    /**
     * At the end of the data, reads what is left of the raw data (so an AES code is checked) and
     * compares the CRC, except for AES vendor version 2, which stores none.
     */
    private static class Checked extends java.io.FilterInputStream {
        private final InputStream raw;
        private final ZipEntry entry;
        private final Crc32Checksum crc = new Crc32Checksum();

        Checked(InputStream plain, InputStream raw, ZipEntry entry) {
            super(plain);
            this.raw = raw;
            this.entry = entry;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return this.read(one, 0, 1) == -1 ? -1 : one[0] & 255;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int count = this.in.read(b, off, len);
            if (count > 0) {
                this.crc.update(b, off, count);
            } else if (count == -1) {
                while(this.raw != this.in && this.raw.read(new byte[512]) != -1) {
                }

                if (this.entry.aesVendorVersion != 2 && this.crc.getValue() != this.entry.getCrc()) {
                    throw new ZipException("CRC error in " + this.entry.getName() + ".");
                }
            }

            return count;
        }
    }
}
