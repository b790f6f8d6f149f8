/*
 * Runs one cipher transform over a CipherStream's data and writes the result to that stream's
 * output, reporting an unknown size.
 */
package PrileZo;

final class CipherWriteTask extends CipherTask {
	
	
	//**********************************************************************
	// Fields
	//**********************************************************************

	private CipherKey key;
	
	
	//**********************************************************************
	// Constructor
	//**********************************************************************

	public CipherWriteTask(CipherStream cipherStream, CipherKey key) {
		super(cipherStream); this.key = key;
	}
	
	
	//**********************************************************************
	// Task Methods
	//**********************************************************************

	@Override
	public void run() throws RuntimeException {
		byte[] bytes = new byte[0];
		
		try {
			// Data, algorithm and IV are read from the stream only when run is called, so they
			// must be set before then. Any failure is rethrown unchecked with its cause kept, and
			// nothing is written.
			bytes = CipherUtils.transform(stream.getData(), key, false, stream.getAlgorithm(), stream.getIv());
		} catch (Exception exception) {
			throw new RuntimeException(ErrorUtils.getMessage(exception), exception);
		}
		
		stream.getOutput().write(bytes, 0, bytes.length);
	}
	
	@Override
	public long getSize() {
		return -1;
	}

}
