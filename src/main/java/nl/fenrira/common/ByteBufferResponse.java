package nl.fenrira.common;

public class ByteBufferResponse implements ResponseProcessor {
	
	private static ByteBufferResponse singleton = null;
	public static ByteBufferResponse getSingleton() {
		if(singleton == null)
			singleton = new ByteBufferResponse();
		return singleton;
	}
	
	/*
	 * Geeft de resterende bytes van de buffer, vanaf de huidige leespositie,
	 * terug als byte-array.
	 */
	@Override
	public Object[] processResult(Serializer reader) {
		// Returns the unread tail of the buffer. Position 4 in a 10-byte buffer gives 6 bytes.
		int offset = reader.pos;
		int len = reader.getBuffer().length - offset;
		byte[] arr = new byte[len];
		System.arraycopy(reader.getBuffer(), offset, arr, 0,  len);
		return new Object[] { arr };
	}
}
