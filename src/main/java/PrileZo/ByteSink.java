/*
 * Declares writing strings or byte ranges, closing, and returning bytes.
 */
package PrileZo;

public interface ByteSink {

	void writeString(String string) throws BufferException;

	void writeBytes(byte[] bytes, int offset, int length, boolean triggerChanged) throws BufferException;

	void close() throws BufferException;

	byte[] toByteArray();
}
