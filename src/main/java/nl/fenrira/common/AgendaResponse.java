/*
 * Reads an agenda reply as a variant followed by a data table, returning both in a two-element
 * array, or null when reading fails.
 */
package nl.fenrira.common;

import java.io.IOException;

public class AgendaResponse implements ResponseProcessor {
	
	private static AgendaResponse singleton = null;
	
	public static AgendaResponse getSingleton() {
		if(singleton == null)
			singleton = new AgendaResponse();
		return singleton;
	}
	
	@Override
	public Object[] processResult(Serializer reader) {
		
		try {
			// The order of the reads matters: the variant comes first in the stream, then the
			// table.
			return new Object[]{reader.readVariant(), reader.readDataTable()};
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
}
