/*
 * Decodes gzip or deflate content one chunk at a time, and separately wraps byte sources as input
 * streams. setEncoding picks the format and allocates the work buffer, the output builder and a
 * streaming or non-streaming inflater, so setStreaming must be called before it. It must also
 * precede decodeChunk, which needs the output builder and inflater. decodeChunk keeps collecting
 * bytes until the gzip header or the two zlib bytes are complete and strips them, then drains the
 * inflater into output. The getDecoded methods read the result of the latest chunk only.
 * wrapStream either prefixes a source or gzip-compresses prefix and source in memory.
 */
package PrileZo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

class ContentDecoder {
   private boolean streaming;
   private DeflateDecoder inflater;
   private StreamingInflater streamingInflater;
   /**
    * Non-null only while a gzip header is still being collected; decodeChunk sets it to null once
    * the header has been parsed.
    */
   private ByteArrayBuilder gzipHeader;
   private ByteArrayBuilder output;
   private byte[] buffer;
   private String encoding;
   private InputStream stream;
   private boolean done;
   /**
    * Non-null only until the first two deflate bytes have arrived; those bytes decide whether a
    * zlib header is skipped.
    */
   private ByteArrayBuilder zlibHeader;

   public ContentDecoder() {
      this.streaming = true;
      this.inflater = null;
      this.streamingInflater = null;
      this.gzipHeader = null;
      this.output = null;
      this.buffer = null;
      this.encoding = null;
      this.stream = null;
      this.done = false;
      this.zlibHeader = null;
   }

   /**
    * Keeps the buffer, the streaming flag and done, and empties output rather than dropping it. A
    * new setEncoding is needed before decodeChunk can run again, because both inflaters are
    * dropped.
    */
   public void reset() {
      this.inflater = null;
      this.streamingInflater = null;
      this.gzipHeader = null;
      if (this.output != null) {
         this.output.reset();
      }

      this.encoding = null;
      this.stream = null;
      this.zlibHeader = null;
   }

   public boolean isStreaming() {
      return this.streaming;
   }

   public void setStreaming(boolean streaming) {
      this.streaming = streaming;
   }

   public String getEncoding() {
      return this.encoding;
   }

   /**
    * Values other than "gzip" and "deflate" leave every field unchanged, and a null encoding
    * throws NullPointerException. The 64 KiB buffer is allocated once and reused across encodings.
    */
   public void setEncoding(String encoding) {
      if (encoding.equals("gzip") || encoding.equals("deflate")) {
         this.gzipHeader = encoding.equals("gzip") ? new ByteArrayBuilder() : null;
         this.zlibHeader = encoding.equals("deflate") ? new ByteArrayBuilder() : null;
         if (this.buffer == null) {
            this.buffer = new byte[65536];
         }

         if (this.output == null) {
            this.output = new ByteArrayBuilder(65536);
         } else {
            this.output.reset();
         }

         if (this.streaming) {
            this.streamingInflater = new StreamingInflater();
         } else {
            this.inflater = new DeflateDecoder();
         }

         this.encoding = encoding;
      }
   }

   /**
    * Returns false while the header is incomplete; the bytes stay in the collector, so the next
    * call resumes. The whole collected array is parsed again from offset 0 on each call. Returns
    * true once the bytes after the header have been inflated.
    */
   public boolean decodeChunk(byte[] data, int offset, int length) {
      if (this.gzipHeader != null) {
         // Collect bytes until the whole GZIP header is available, then strip it.
         this.gzipHeader.append(data, offset, length);
         int pos = 0;
         byte[] header = this.gzipHeader.getBytes();
         // Three bytes are needed for the two magic bytes and the method byte.
         if (pos + 3 > header.length) {
            return false;
         }

         if (header[pos++] != 31 || header[pos++] != -117 || header[pos++] != 8) {
            throw new KeyStoreException(102, "The GZIP header is invalid.");
         }

         // The fixed part is ten bytes: three already read, then flags, four time bytes, extra
         // flags and OS.
         if (pos + 7 > header.length) {
            return false;
         }

         byte flags = header[pos++];
         // Bits 5 to 7 are reserved.
         if ((flags & 224) != 0) {
            throw new KeyStoreException(102, "The GZIP header is invalid.");
         }

         // modification time, extra flags and operating system
         pos += 4;
         ++pos;
         ++pos;
         // FEXTRA: a little-endian two-byte length, then that many bytes. For example, low 0x10
         // and high 0x01 give 16 + 256 = 272 bytes skipped.
         if ((flags & 4) != 0) {
            if (pos + 2 > header.length) {
               return false;
            }

            byte low = header[pos++];
            byte high = header[pos++];
            int extraLength = (low & 255) | ((high & 255) << 8);
            if (pos + extraLength > header.length) {
               return false;
            }

            for(int skipped = 0; skipped < extraLength; ++skipped) {
               ++pos;
            }
         }

         // FNAME is a zero-terminated string. pos must stay below the collected length after the
         // terminator, so at least one byte has to follow it before parsing goes on.
         if ((flags & 8) != 0) {
            while(pos < header.length && header[pos++] != 0) {
            }

            if (pos >= header.length) {
               return false;
            }
         }

         // FCOMMENT is zero-terminated and is handled exactly like FNAME.
         if ((flags & 16) != 0) {
            while(pos < header.length && header[pos++] != 0) {
            }

            if (pos >= header.length) {
               return false;
            }
         }

         // FHCRC: the two header CRC bytes are skipped without being checked.
         if ((flags & 2) != 0) {
            if (pos + 2 > header.length) {
               return false;
            }

            ++pos;
            ++pos;
         }

         // Only the bytes after the header are inflated in this call. Clearing both collectors
         // makes later chunks go straight to the inflater.
         data = CharsetUtils.slice(header, pos, header.length - pos);
         length = data.length;
         offset = 0;
         this.gzipHeader = null;
         this.zlibHeader = null;
      }

      if (this.zlibHeader != null) {
         this.zlibHeader.append(data, offset, length);
         // Too few bytes to tell a zlib header from raw deflate, so the call waits for more.
         if (this.zlibHeader.size() < 2) {
            return false;
         }

         int cmf = this.zlibHeader.byteAt(0) & 255;
         int flg = this.zlibHeader.byteAt(1) & 255;
         // skip a zlib header if one is present
         if (cmf == 120 && (flg == 1 || flg == 94 || flg == 156 || flg == 218)) {
            data = this.zlibHeader.getBytesFrom(2);
         } else {
            // Without a recognised zlib header the two bytes belong to the deflate data and are
            // kept.
            data = this.zlibHeader.getBytes();
         }

         length = data.length;
         offset = 0;
         this.zlibHeader = null;
      }

      // Cleared on each call, so the decoded output only ever holds this chunk's data.
      this.output.clear();
      if (this.streaming) {
         this.streamingInflater.setInput(data, offset, length);

         // The do-while reads at least once and keeps draining while the inflater reports
         // available bytes, so input that expands past the 64 KiB buffer is appended in several
         // pieces.
         do {
            int read = this.streamingInflater.read(this.buffer, 0, this.buffer.length);
            this.output.append(this.buffer, 0, read);
         } while(this.streamingInflater.available() > 0);
      } else {
         this.inflater.setInput(data, offset, length);

         do {
            int read = this.inflater.read(this.buffer, 0, this.buffer.length);
            this.output.append(this.buffer, 0, read);
         } while(this.inflater.available() > 0);
      }

      return true;
   }

   public byte[] getDecodedBytes() {
      return this.output.toArray();
   }

   public int getDecodedLength() {
      return this.output.size();
   }

   public byte[] getDecodedBuffer() {
      return this.output.getBytes();
   }

   public boolean isDone() {
      return this.done;
   }

   public void setDone(boolean done) {
      this.done = done;
   }

   public InputStream getInputStream() {
      return this.stream;
   }

   /**
    * The stream is also stored, so getInputStream returns it afterwards. In the compressing branch
    * the source is read until read returns 0 or -1, and the result is held fully in memory.
    */
   public InputStream wrapStream(byte[] prefix, InputStream source, boolean passThrough) throws IOException {
      this.stream = null;
      if (passThrough) {
         this.stream = new PrefixedInputStream(prefix, source);
      } else {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         GZIPOutputStream gzip = new GZIPOutputStream(bytes);
         if (prefix != null && prefix.length > 0) {
            gzip.write(prefix, 0, prefix.length);
         }

         if (source != null) {
            int read = 0;
            byte[] chunk = new byte[4096];

            while((read = source.read(chunk, 0, chunk.length)) > 0) {
               gzip.write(chunk, 0, read);
            }
         }

         // finish writes the gzip trailer; without it the bytes taken next would form an
         // incomplete gzip stream.
         gzip.finish();
         gzip.close();
         this.stream = new ByteArrayInputStream(bytes.toByteArray());
      }

      return this.stream;
   }
}
