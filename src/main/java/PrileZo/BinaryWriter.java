/*
 * Declares a sink for named byte entries and raw chunks, with a finishing step and access to the
 * resulting bytes.
 */
package PrileZo;

public interface BinaryWriter {

    void writeEntry(String name, byte[] content) throws WriterException;

    void writeBytes(byte[] buffer, boolean endEntry) throws WriterException;

    void finish() throws WriterException;

    byte[] getBytes();
}
