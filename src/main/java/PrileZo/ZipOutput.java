/*
 * Turns a sequence of entries into zip bytes, while subclasses decide where the bytes go: writeRaw
 * appends them, patch overwrites earlier ones when canSeek allows it, and close releases the
 * target. Every byte passes through out, which keeps position equal to the starting offset plus
 * everything written. That count supplies each entry's header offset, its compressed size and the
 * central directory offset. putEntry, write and closeEntry share the open entry's data stream,
 * CRC, size, data start and descriptor choice, so only one entry is open at a time. Closed entries
 * wait in order until finishArchive turns them into central records.
 */
package PrileZo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Writes a zip archive entry by entry: putEntry writes the local header, write feeds the entry's
 * data (compressed, then encrypted), closeEntry completes it, finishArchive writes the central
 * directory and the end records with the comment. A seekable output patches the CRC and sizes
 * into the local header; one that cannot seek sets flag bit 3 and writes a data descriptor
 * after the data. Zip64 records are written for the entries and the archive that need or ask
 * for them. Offsets count from the start of the file, so startingOffset is where the archive
 * starts in it. Names and comments are in the given encoding, or UTF-8 (flag bit 11) when none.
 */
public abstract class ZipOutput {
    /**
     * All ones in a 32-bit field. It is written where the real value lives in the Zip64 extra
     * field, and it is also the limit at or above which a value counts as too big for 32 bits.
     */
    private static final long MAX32 = 0xFFFFFFFFL;
    private Compressor compressor;
    private final Charset charset;
    private final boolean utf8;
    /**
     * Completed entries in the order they were closed, each with its final CRC, sizes and offset;
     * finishArchive writes one central record per element.
     */
    private final Vector entries = new Vector();
    private long position = 0L;
    private boolean centralDirectory = true;
    private String comment = "";
    private boolean zip64 = false;
    private int compressionLevel = 6;
    /**
     * State of the entry open between putEntry and closeEntry. data is the chain that write feeds
     * (compressor over an optional cipher over out), crc and size count the uncompressed bytes,
     * and dataStart is the position just after the local header.
     */
    private ZipEntry current = null;
    private OutputStream data = null;
    private final Crc32Checksum crc = new Crc32Checksum();
    private long size = 0L;
    private long dataStart = 0L;
    private boolean descriptor = false;

    protected ZipOutput(Compressor compressor, String encoding) {
        this.compressor = compressor;
        // A null or empty encoding means UTF-8; utf8 is also true when the given encoding names
        // UTF-8, and that sets flag bit 11 in putEntry.
        this.charset = CharSetUtil.isNullOrEmpty(encoding) ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        this.utf8 = this.charset.equals(StandardCharsets.UTF_8);
    }

    /**
     * Writes bytes at the end of the output.
     */
    protected abstract void writeRaw(byte[] b, int off, int len) throws IOException;

    /**
     * Overwrites bytes written before at pos; only called when canSeek is true.
     */
    protected abstract void patch(long pos, byte[] b) throws IOException;

    protected abstract boolean canSeek();

    public abstract void close() throws IOException;

    /**
     * The only path to writeRaw, so position tracks every byte; patch bypasses it because
     * overwriting does not grow the output.
     */
    private void out(byte[] b, int off, int len) throws IOException {
        this.writeRaw(b, off, len);
        this.position += len;
    }

    /**
     * The compressor of the entries put after this call.
     */
    public void setCompressor(Compressor compressor) {
        this.compressor = compressor;
    }

    /**
     * Replaces the running position, so offsets recorded after this call count from the given
     * value.
     */
    public void setStartingOffset(long offset) throws IOException {
        this.position = offset;
    }

    public void setCentralDirectory(boolean centralDirectory) {
        this.centralDirectory = centralDirectory;
    }

    public void setComment(String comment) {
        this.comment = comment == null ? "" : comment;
    }

    public void setZip64(boolean zip64) {
        this.zip64 = zip64;
    }

    /**
     * The deflate level of the entries put after this call.
     */
    public void setCompressionLevel(int level) {
        this.compressionLevel = level;
    }

    public void putEntry(ZipEntry entry) throws IOException {
        // Finishes any open entry first, so its descriptor or header patch lands before the next
        // local header.
        this.closeEntry();
        boolean dir = entry.isDirectory();
        boolean encrypted = entry.isEncrypted() && !dir;
        boolean aes = encrypted && entry.hasEncryptionStrength();
        int method = dir ? 0 : entry.getCompressionMethod();
        byte[] salt = null;
        if (aes) {
            int saltLength = ZipCipher.saltLength(entry.getEncryptionStrength());
            // The salt length follows the strength. A given salt is fitted to that length, and a
            // null or empty one is replaced by random bytes.
            salt = entry.getSalt() == null || entry.getSalt().length == 0 ? new byte[saltLength] : CharSetUtil.fitBytes(saltLength, entry.getSalt());
            if (entry.getSalt() == null || entry.getSalt().length == 0) {
                ZipCipher.RANDOM.nextBytes(salt);
            }
        }

        // A descriptor is used when the sizes cannot be patched in later, or for traditional
        // encryption with getUseModifiedByte, whose check byte then comes from the time instead of
        // the CRC; directories never get one.
        this.descriptor = !dir && (!this.canSeek() || encrypted && !aes && entry.getUseModifiedByte());
        // Bit 11 marks UTF-8 names, bit 0 encryption and bit 3 a data descriptor; for example,
        // UTF-8 with encryption on an unseekable output gives 2048|1|8 = 2057.
        entry.flags = (this.utf8 ? 2048 : 0) | (encrypted ? 1 : 0) | (this.descriptor ? 8 : 0);
        // Version needed is the highest of the entry's own value and what its features require: 46
        // for bzip2 (12), 63 for 98, 20 for deflate or encryption, otherwise 10, then 51 for AES
        // or 45 for Zip64. An AES deflate entry gets max(20, 51) = 51.
        int version = Math.max(entry.getVersionNeeded(), method == 12 ? 46 : method == 98 ? 63 : method == 8 || encrypted ? 20 : 10);
        version = Math.max(version, aes ? 51 : entry.isZip64() ? 45 : 0);
        entry.setVersionNeeded(version);
        entry.setCompressionMethod(method);
        // AES entries put 99 in the method field of both headers and keep the real method here for
        // the AES extra field; aesVendorVersion 1 is what later code tests to treat an entry as
        // AES.
        entry.aesMethod = method;
        entry.aesVendorVersion = aes ? 1 : 0;
        entry.offset = this.position;
        byte[] name = entry.getName().getBytes(this.charset);
        Header extra = new Header();
        if (entry.isZip64()) {
            // Zip64 extra field: tag 1, 16 data bytes, then size and compressed size as zero
            // placeholders that closeEntry patches when the output can seek.
            extra.short2(1).short2(16).long8(0L).long8(0L);
        }

        extra.aes(entry);
        Header local = new Header();
        // The CRC sits at byte 14 (4 signature + 2 version + 2 flags + 2 method + 4 DOS time),
        // which is where closeEntry patches it. CRC and sizes start as 0, or as MAX32 for Zip64.
        local.int4(0x04034b50L).short2(version).short2(entry.flags).short2(aes ? 99 : method).int4(entry.getDosTime()).int4(0L);
        local.int4(entry.isZip64() ? MAX32 : 0L).int4(entry.isZip64() ? MAX32 : 0L).short2(name.length).short2(extra.size());
        local.write(name, 0, name.length);
        extra.writeTo(local);
        this.out(local.toByteArray(), 0, local.size());
        this.dataStart = this.position;
        this.crc.reset();
        this.size = 0L;
        this.current = entry;
        if (dir) {
            return;
        }

        // Routes the processed bytes through out, so everything the cipher and compressor emit
        // counts toward position and thus toward the compressed size.
        OutputStream sink = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                ZipOutput.this.out(new byte[]{(byte)b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ZipOutput.this.out(b, off, len);
            }
        };
        if (encrypted) {
            byte[] password = CharSetUtil.isNullOrEmpty(entry.getEncoding()) ? CharSetUtil.toDefaultBytes(entry.getPassword()) : CharSetUtil.toBytes(entry.getPassword(), entry.getEncoding());
            // Check byte given to the cipher. With a descriptor it is bits 8 to 15 of the DOS
            // time; otherwise it is the top byte of the CRC already set on the entry before this
            // call, since the CRC of the data is only known in closeEntry.
            long check = this.descriptor ? entry.getDosTime() >> 8 : entry.getCrc() >> 24;
            ZipCipher cipher = aes ? ZipCipher.aes(password, salt, entry.getEncryptionStrength()) : ZipCipher.traditional(password);
            sink = ZipCipher.encrypt(sink, cipher, salt, (int)check & 255);
        }

        // Stored entries skip the compressor. Otherwise data is compressed first and then
        // encrypted, at the level in force when this entry was put.
        this.data = method == 0 ? sink : this.compressor.compress(sink, this.compressionLevel);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // CRC and size cover the bytes as given, before compression and encryption.
        this.crc.update(b, off, len);
        this.size += len;
        this.data.write(b, off, len);
    }

    /**
     * Completes the entry that is open, if any, and sets its CRC and sizes.
     */
    public void closeEntry() throws IOException {
        ZipEntry entry = this.current;
        if (entry == null) {
            return;
        }

        this.current = null;
        // Closing flushes the compressor and cipher, so their last bytes are counted before the
        // compressed size is taken.
        if (this.data != null) {
            this.data.close();
            this.data = null;
        }

        entry.setCrc(this.crc.getValue());
        entry.setSize(this.size);
        // Compressed size is every byte written since the local header, including anything the
        // cipher adds.
        entry.setCompressedSize(this.position - this.dataStart);
        boolean big = entry.isZip64();
        if (this.descriptor) {
            Header trailer = new Header().int4(0x08074b50L).int4(entry.getCrc());
            if (big) {
                trailer.long8(entry.getCompressedSize()).long8(entry.getSize());
            } else {
                trailer.int4(entry.getCompressedSize()).int4(entry.getSize());
            }

            this.out(trailer.toByteArray(), 0, trailer.size());
        } else if (this.canSeek() && !entry.isDirectory()) {
            // Overwrites the CRC and both size fields at offset 14. Zip64 entries keep MAX32 there
            // because their real sizes go into the extra field; directories keep the zeros written
            // with the header.
            this.patch(entry.offset + 14L, new Header().int4(entry.getCrc()).int4(big ? MAX32 : entry.getCompressedSize()).int4(big ? MAX32 : entry.getSize()).toByteArray());
            if (big) {
                // Offset of the first long in the Zip64 extra: 30 fixed header bytes, then the
                // name, then 4 bytes of tag and length. For offset 0 and the name a.txt this gives
                // 39.
                long at = entry.offset + 30L + entry.getName().getBytes(this.charset).length + 4L;
                this.patch(at, new Header().long8(entry.getSize()).long8(entry.getCompressedSize()).toByteArray());
            }
        }

        this.entries.add(entry);
    }

    /**
     * Writes the central directory and the end records (Zip64 ones when the archive is Zip64, has
     * 65535 entries or more, or lies past 4 GB).
     */
    public void finishArchive() throws IOException {
        this.closeEntry();
        // With the central directory turned off, only the completion of the last entry is written.
        if (!this.centralDirectory) {
            return;
        }

        long start = this.position;
        for(int i = 0; i < this.entries.size(); ++i) {
            ZipEntry entry = (ZipEntry)this.entries.get(i);
            // An entry uses Zip64 fields when it asks for them or when its size, compressed size
            // or offset reaches MAX32. The 24-byte extra then holds all three values, and the
            // 32-bit fields hold MAX32.
            boolean big = entry.isZip64() || entry.getSize() >= MAX32 || entry.getCompressedSize() >= MAX32 || entry.offset >= MAX32;
            byte[] name = entry.getName().getBytes(this.charset);
            byte[] note = entry.getComment().getBytes(this.charset);
            Header extra = new Header();
            if (big) {
                extra.short2(1).short2(24).long8(entry.getSize()).long8(entry.getCompressedSize()).long8(entry.offset);
            }

            extra.aes(entry);
            Header record = new Header();
            // Central record: version made by 63, then the local header's fields, the comment
            // length, disk 0, internal attribute 1 for text, the low 32 bits of the attributes,
            // and the local header offset.
            record.int4(0x02014b50L).short2(63).short2(entry.getVersionNeeded()).short2(entry.flags).short2(entry.aesVendorVersion > 0 ? 99 : entry.getCompressionMethod());
            record.int4(entry.getDosTime()).int4(entry.getCrc()).int4(big ? MAX32 : entry.getCompressedSize()).int4(big ? MAX32 : entry.getSize());
            record.short2(name.length).short2(extra.size()).short2(note.length).short2(0).short2(entry.getTextMode() ? 1 : 0);
            record.int4(entry.getAttributes() & MAX32).int4(big ? MAX32 : entry.offset);
            record.write(name, 0, name.length);
            extra.writeTo(record);
            record.write(note, 0, note.length);
            this.out(record.toByteArray(), 0, record.size());
        }

        long length = this.position - start;
        int count = this.entries.size();
        // Entry counts are 16-bit in the end record, so 65535 entries or more force Zip64. For
        // example, 70000 entries write 65535 in both count fields and 70000 in the Zip64 record.
        boolean big = this.zip64 || count >= 65535 || start >= MAX32 || length >= MAX32;
        Header end = new Header();
        if (big) {
            // Zip64 end record (44 bytes follow its size field), then its locator. position has
            // not moved since the central directory was written, so it is the offset of this
            // record, and the locator stores that offset.
            end.int4(0x06064b50L).long8(44L).short2(45).short2(45).int4(0L).int4(0L).long8(count).long8(count).long8(length).long8(start);
            end.int4(0x07064b50L).int4(0L).long8(this.position).int4(1L);
        }

        byte[] note = this.comment.getBytes(this.charset);
        end.int4(0x06054b50L).short2(0).short2(0).short2(big ? 65535 : count).short2(big ? 65535 : count);
        end.int4(big ? MAX32 : length).int4(big ? MAX32 : start).short2(note.length);
        end.write(note, 0, note.length);
        this.out(end.toByteArray(), 0, end.size());
    }

    /**
     * Little-endian header fields.
     */
    private static class Header extends ByteArrayOutputStream {
        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so this writes the low byte and
         * then the next one; 0x4541 gives the bytes of AE.
         */
        Header short2(int value) {
            this.write(value);
            this.write(value >> 8);
            return this;
        }

        /**
         * Built from two short2 calls, low half first; 0x04034b50 comes out as 50 4B 03 04.
         */
        Header int4(long value) {
            return this.short2((int)value).short2((int)(value >> 16));
        }

        Header long8(long value) {
            return this.int4(value).int4(value >> 32);
        }

        /**
         * The WinZip AES extra field: vendor version, "AE", strength 1 to 3, the real method.
         */
        void aes(ZipEntry entry) {
            if (entry.aesVendorVersion > 0) {
                // Tag 0x9901 with 7 data bytes (2 version + 2 AE + 1 strength + 2 method).
                // Strengths 128, 192 and 256 map to 1, 2 and 3 by value / 64 - 1.
                this.short2(0x9901).short2(7).short2(entry.aesVendorVersion).short2(0x4541);
                this.write(entry.getEncryptionStrength() / 64 - 1);
                this.short2(entry.aesMethod);
            }
        }
    }
}
