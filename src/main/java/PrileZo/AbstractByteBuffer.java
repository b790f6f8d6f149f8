/*
 * Keeps a private copy of a byte array, starting empty.
 */
package PrileZo;

abstract class AbstractByteBuffer extends BufferBase {

	protected byte[] data;
	
	public AbstractByteBuffer() {
		data = new byte[0];
	}

	public void setData( byte[] data ) throws BufferException {
		this.data = data.clone();
	}
}
